/*
 * Checks uploaded images for unsuitable content by posting them to an external HTTP service. Each
 * call first reads the on/off switch from the system configuration, falling back to a property.
 * detectImage then sends the file and three thresholds as multipart form data to the /check path
 * under the configured API URL and maps the JSON reply to NsfwDetectionResult. isSafeImage wraps
 * detectImage and turns any failure into a safe verdict, while detectImage itself rethrows errors
 * as RuntimeException. isServiceAvailable probes the /health path, and a private Resource adapter
 * lets the upload stream be sent with its original filename.
 */
package com.lanbetec.service.impl;

import com.lanbetec.service.NsfwDetectionService;
import com.lanbetec.service.SystemConfigService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * NSFW检测服务实现类
 * 通过调用外部NSFW检测API实现
 */
@Service
public class NsfwDetectionServiceImpl implements NsfwDetectionService {
    
    private static final Logger logger = LoggerFactory.getLogger(NsfwDetectionServiceImpl.class);
    
    @Autowired(required = false)
    private SystemConfigService systemConfigService;
    
    @Value("${gallery.nsfw.enabled:false}")
    private boolean nsfwEnabledDefault;
    
    /**
     * /check and /health are appended to this base URL, so a trailing slash here would give a
     * double slash in the request URL.
     */
    @Value("${gallery.nsfw.api-url:http://localhost:5000}")
    private String nsfwApiUrl;
    
    @Value("${gallery.nsfw.default-sensitivity:medium}")
    private String defaultSensitivity;
    
    /**
     * A single RestTemplate with default settings is shared by every request.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    
    /**
     * 获取NSFW检测是否启用（优先读取系统配置，否则使用配置文件默认值）
     */
    private boolean isNsfwEnabled() {
        if (systemConfigService != null) {
            return systemConfigService.getBooleanValue("nsfw.enabled", nsfwEnabledDefault);
        }
        return nsfwEnabledDefault;
    }
    
    /**
     * 获取NSFW检测阈值配置（从系统配置读取）
     */
    private Map<String, Object> getThresholds() {
        // The config service's map is used as returned. detectImage reads the keys thresholdPorn,
        // thresholdHentai and thresholdSexy from it.
        if (systemConfigService != null) {
            return systemConfigService.getNsfwConfig();
        }
        // 默认阈值
        return Map.of(
            "thresholdPorn", 0.7,
            "thresholdHentai", 0.7,
            "thresholdSexy", 0.9
        );
    }

    @Override
    public boolean isSafeImage(MultipartFile file) {
        // Checked here even though callers may already check it, so turning detection off in
        // configuration also short-circuits a direct call.
        if (!isNsfwEnabled()) {
            return true; // 未启用检测则默认允许
        }
        
        try {
            // Any exception from detectImage, including network errors, makes this method return
            // true. Only an explicit unsafe verdict from the service returns false.
            NsfwDetectionResult result = detectImage(file, null);
            return result.isSafe();
        } catch (Exception e) {
            logger.error("NSFW检测失败，默认认为安全: {}", e.getMessage());
            return true; // 出错时默认允许，避免阻塞上传
        }
    }

    @Override
    public NsfwDetectionResult detectImage(MultipartFile file, String sensitivity) {
        if (!isNsfwEnabled()) {
            // When detection is off, a result with only safe set to true is returned without
            // contacting the service.
            NsfwDetectionResult result = new NsfwDetectionResult();
            result.setSafe(true);
            return result;
        }
        
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            
            // 获取阈值配置
            Map<String, Object> thresholds = getThresholds();
            
            // 包装MultipartFile为Resource，确保文件名包含在请求中
            body.add("file", new MultipartInputStreamFileResource(
                file.getInputStream(), file.getOriginalFilename()));
            // Thresholds are sent as strings. A key missing from the config map is sent as the
            // text "null", because String.valueOf(Object) turns null into that text.
            body.add("threshold_porn", String.valueOf(thresholds.get("thresholdPorn")));
            body.add("threshold_hentai", String.valueOf(thresholds.get("thresholdHentai")));
            body.add("threshold_sexy", String.valueOf(thresholds.get("thresholdSexy")));
            
            HttpEntity<MultiValueMap<String, Object>> requestEntity = 
                new HttpEntity<>(body, headers);
            
            // RestTemplate's default error handler throws on 4xx and 5xx replies, so those end up
            // in the catch blocks below.
            ResponseEntity<NsfwDetectionResult> response = restTemplate.postForEntity(
                nsfwApiUrl + "/check",
                requestEntity,
                NsfwDetectionResult.class
            );
            
            // This check catches the remaining non-200 statuses, such as 201 or 204.
            if (response.getStatusCode() != HttpStatus.OK) {
                throw new RuntimeException("NSFW检测服务返回错误状态码: " + response.getStatusCode().value());
            }
            
            NsfwDetectionResult result = response.getBody();
            // A 200 reply with an empty body is treated as a failure.
            if (result == null) {
                throw new RuntimeException("未能获取NSFW检测结果");
            }
            return result;
            
        } catch (IOException e) {
            // Raised by file.getInputStream when the upload cannot be read.
            logger.error("NSFW检测IO异常: {}", e.getMessage());
            throw new RuntimeException("NSFW检测IO异常", e);
        } catch (Exception e) {
            // Everything else, including the RuntimeExceptions thrown above, is logged and wrapped
            // once more.
            logger.error("NSFW检测异常: {}", e.getMessage());
            throw new RuntimeException("NSFW检测异常", e);
        }
    }

    @Override
    public boolean isServiceAvailable() {
        try {
            // Any exception, such as a refused connection, counts as unavailable. Only a 200 reply
            // counts as available.
            ResponseEntity<Object> response = restTemplate.getForEntity(
                nsfwApiUrl + "/health",
                Object.class
            );
            return response.getStatusCode() == HttpStatus.OK;
        } catch (Exception e) {
            logger.error("NSFW检测服务不可用: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * 自定义Resource实现，用于包装MultipartFile的InputStream并提供文件名
     */
    private static class MultipartInputStreamFileResource implements Resource {
        /**
         * The same stream object is returned on every getInputStream call, so its content can be
         * read only once, and a request built from this resource can be sent only once.
         */
        private final InputStream inputStream;
        private final String filename;
        
        public MultipartInputStreamFileResource(InputStream inputStream, String filename) {
            this.inputStream = inputStream;
            this.filename = filename;
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            return inputStream;
        }
        
        @Override
        public boolean exists() {
            // Always true, because the stream was already opened when the resource was built.
            return true;
        }
        
        @Override
        public URL getURL() throws IOException {
            throw new IOException("不支持的操作");
        }
        
        @Override
        public URI getURI() throws IOException {
            throw new IOException("不支持的操作");
        }
        
        @Override
        public File getFile() throws IOException {
            throw new IOException("不支持的操作");
        }
        
        @Override
        public long contentLength() throws IOException {
            // -1 tells callers that the length is unknown.
            return -1; // 未知长度
        }
        
        @Override
        public long lastModified() throws IOException {
            return 0;
        }
        
        @Override
        public Resource createRelative(String relativePath) throws IOException {
            throw new IOException("不支持的操作");
        }
        
        @Override
        public String getFilename() {
            // The multipart writer takes the part's filename from here. A null value would send
            // the file part without a filename.
            return filename;
        }
        
        @Override
        public String getDescription() {
            return "MultipartFile资源";
        }
    }
}
