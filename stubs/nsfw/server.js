// Stand-in for the outside NSFW detection service, written for this project.
// It answers the calls the Java client makes (POST /check, GET /health) and hands
// the classification to nsfwjs with its bundled MobileNetV2 model on pure @tensorflow/tfjs.
const http = require('http');
const tf = require('@tensorflow/tfjs');
const nsfwjs = require('nsfwjs');
const jpeg = require('jpeg-js');
const { PNG } = require('pngjs');

const PORT = Number(process.env.PORT) || 5000;
const DEFAULTS = { porn: 0.7, hentai: 0.7, sexy: 0.9 };
let model;

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

// Returns RGBA pixels for a JPEG or PNG, or null for any other type.
function decode(buf) {
  if (buf[0] === 0xff && buf[1] === 0xd8) return jpeg.decode(buf, { useTArray: true });
  if (buf.subarray(0, 4).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47]))) return PNG.sync.read(buf);
  return null;
}

function threshold(form, name, def) {
  const v = form.get('threshold_' + name);
  const n = Number(v);
  return v == null || v.trim() === '' || !Number.isFinite(n) ? def : n;
}

async function check(req, res) {
  const chunks = [];
  for await (const c of req) chunks.push(c);
  let form;
  try {
    form = await new Response(Buffer.concat(chunks), { headers: { 'content-type': req.headers['content-type'] || '' } }).formData();
  } catch (e) {
    return send(res, 400, { error: 'expected multipart/form-data' });
  }
  const file = form.get('file');
  if (!file || typeof file === 'string') return send(res, 400, { error: 'missing file part' });
  let img;
  try {
    img = decode(Buffer.from(await file.arrayBuffer()));
  } catch (e) {
    return send(res, 400, { error: 'cannot decode image: ' + e.message });
  }
  if (!img) return send(res, 400, { error: 'only JPEG and PNG are supported' });

  const input = tf.tidy(() =>
    tf.tensor3d(Int32Array.from(img.data), [img.height, img.width, 4]).slice([0, 0, 0], [-1, -1, 3]));
  let predictions;
  try {
    predictions = await model.classify(input);
  } finally {
    input.dispose();
  }
  const scores = { drawings: 0, hentai: 0, neutral: 0, porn: 0, sexy: 0 };
  for (const p of predictions) {
    scores[p.className === 'Drawing' ? 'drawings' : p.className.toLowerCase()] = p.probability;
  }
  let reason = null;
  for (const k of ['porn', 'hentai', 'sexy']) {
    if (scores[k] >= threshold(form, k, DEFAULTS[k])) { reason = k; break; }
  }
  send(res, 200, { safe: reason === null, reason, scores });
}

const server = http.createServer((req, res) => {
  const path = req.url.split('?')[0];
  if (req.method === 'GET' && path === '/health') return send(res, 200, { status: 'ok' });
  if (req.method === 'POST' && path === '/check') {
    return check(req, res).catch((e) => send(res, 500, { error: e.message }));
  }
  send(res, 404, { error: 'not found' });
});

const started = Date.now();
nsfwjs.load('MobileNetV2').then((m) => {
  model = m;
  console.log(`model loaded in ${Date.now() - started} ms`);
  server.listen(PORT, '127.0.0.1', () => console.log(`NSFW stub listening on 127.0.0.1:${PORT}`));
});
