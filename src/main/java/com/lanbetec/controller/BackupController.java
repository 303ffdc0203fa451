/*
 * Serves admin-only backup operations over HTTP: creating a backup, and listing, downloading,
 * deleting, uploading and restoring .zip archives in the configured backup directory. Every
 * handler first calls isAdmin on the Authorization header and answers 403 when it fails. Database
 * credentials, host, port and tool paths come from configuration and are handed to BackupUtil,
 * which does the dump and restore, together with the database name that getDbName parses from the
 * JDBC URL. Handlers that take a file name resolve it inside the backup directory and accept it
 * only if it is a bare name.
 */
package com.lanbetec.controller;

import com.lanbetec.utils.BackupUtil;
import com.lanbetec.utils.JwtUtil;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/admin/backup")
public class BackupController {
    @Value("${spring.datasource.username}")
    private String dbUser;
    @Value("${spring.datasource.password}")
    private String dbPwd;
    @Value("${spring.datasource.url}")
    private String dbUrl;
    @Value("${gallery.upload-path}")
    private String uploadDir;
    @Value("${gallery.backup-path}")
    private String backupDir;
    @Value("${gallery.mysqldump-path}")
    private String mysqldumpPath;
    /**
     * Defaults to plain mysql when the property is unset, just as host and port below default to
     * localhost and 3306.
     */
    @Value("${gallery.mysql-path:mysql}")
    private String mysqlPath;

    @Value("${gallery.db-host:localhost}")
    private String dbHost;

    @Value("${gallery.db-port:3306}")
    private String dbPort;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * Grants access only when the header carries a Bearer token whose role claim is exactly ADMIN;
     * a missing header, or any exception while reading the claims, yields false rather than an
     * error.
     */
    private boolean isAdmin(String authHeader) {
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            try {
                String token = authHeader.substring(7);
                Claims claims = jwtUtil.getClaimsFromToken(token);
                return claims != null && "ADMIN".equals(claims.get("role", String.class));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private String getDbName() {
        String url = dbUrl;
        int qm = url.indexOf("?");
        int end = qm > 0 ? qm : url.length();
        int slash = url.lastIndexOf("/", end);
        if (slash == -1) return null;
        return url.substring(slash + 1, end);
    }

    @PostMapping
    public ResponseEntity<?> backup(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) return ResponseEntity.status(403).body("无权限");
        try {
            // 确保备份目录确实存在
            File dir = new File(backupDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The returned name is sent back as {"file": ...}; any exception during the dump
            // becomes a 500 carrying its message.
            String fileName = BackupUtil.backup(dbUser, dbPwd, getDbName(), uploadDir, backupDir,
                    mysqldumpPath, dbHost, dbPort); // 使用配置的mysqldump路径
            return ResponseEntity.ok(Map.of("file", fileName));
        } catch (Exception e) {
            e.printStackTrace(); // 打印详细错误到控制台
            return ResponseEntity.status(500).body("备份失败: " + e.getMessage());
        }
    }

    @GetMapping("/list")
    public ResponseEntity<?> list(@RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) return ResponseEntity.status(403).body("无权限");
        File dir = new File(backupDir);
        if (!dir.exists()) return ResponseEntity.ok(Collections.emptyList());
        // Only names ending in .zip are listed, sorted in descending string order, e.g. b.zip
        // before a.zip.
        List<String> files = Arrays.stream(dir.listFiles((d, name) -> name.endsWith(".zip")))
                .map(File::getName)
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        return ResponseEntity.ok(files);
    }

    @GetMapping("/download")
    public void download(@RequestParam String file,
                         @RequestHeader(value = "Authorization", required = false) String authHeader,
                         HttpServletResponse response) throws IOException {
        if (!isAdmin(authHeader)) {
            response.setStatus(403);
            return;
        }
        // The equality test rejects any name that carries a path: for ../x.zip the resolved file's
        // getName is x.zip, which differs from the request, so the answer is 404, the same as for
        // a file that does not exist.
        File f = new File(backupDir, file);
        // 只允许备份目录下的文件名，不接受路径
        if (!f.exists() || !f.getName().equals(file)) {
            response.setStatus(404);
            return;
        }
        // The archive is streamed straight into the response body, and the requested name goes
        // into Content-Disposition unquoted.
        response.setHeader("Content-Disposition", "attachment; filename=" + file);
        response.setContentType("application/zip");
        Files.copy(f.toPath(), response.getOutputStream());
    }

    @DeleteMapping
    public ResponseEntity<?> delete(@RequestParam String file,
                                    @RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) return ResponseEntity.status(403).body("无权限");
        File f = new File(backupDir, file);
        // The checks run in this order and short-circuit; a path-bearing name, a missing file and
        // a failed delete all end in the same 404.
        if (f.getName().equals(file) && f.exists() && f.delete()) return ResponseEntity.ok().build();
        return ResponseEntity.status(404).body("文件不存在");
    }

    @PostMapping("/restore")
    public ResponseEntity<?> restore(@RequestParam String file,
                                     @RequestHeader(value = "Authorization", required = false) String authHeader) {
        if (!isAdmin(authHeader)) return ResponseEntity.status(403).body("无权限");
        File f = new File(backupDir, file);
        if (!f.exists() || !f.getName().equals(file)) return ResponseEntity.status(404).body("备份文件不存在");
        try {
            // The archive is handed over by absolute path, so a relative backupDir is resolved
            // here against the current working directory.
            BackupUtil.restore(f.getAbsolutePath(), dbUser, dbPwd, getDbName(), uploadDir, mysqlPath, dbHost, dbPort);
            return ResponseEntity.ok(Map.of("message", "恢复成功"));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(500).body("恢复失败: " + e.getMessage());
        }
    }

    @PostMapping("/upload")
    public ResponseEntity<?> uploadBackup(@RequestHeader(value = "Authorization", required = false) String authHeader,
                                          @RequestParam("file") MultipartFile file) {
        if (!isAdmin(authHeader)) return ResponseEntity.status(403).body("无权限");
        if (file.isEmpty()) return ResponseEntity.badRequest().body("请选择文件");
        
        String originalFilename = file.getOriginalFilename();
        // The .zip check is case-sensitive, so a name such as BACKUP.ZIP is refused.
        if (originalFilename == null || !originalFilename.endsWith(".zip")) {
            return ResponseEntity.badRequest().body("只支持上传.zip格式的备份文件");
        }
        // 去掉客户端文件名中的路径部分
        originalFilename = new File(originalFilename).getName();
        
        try {
            File dir = new File(backupDir);
            if (!dir.isAbsolute()) {
                // 如果是相对路径，转换为绝对路径
                dir = dir.getAbsoluteFile();
            }
            // 确保备份目录存在
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            // 生成唯一文件名（如果文件名已存在，添加时间戳）
            File destFile = new File(dir, originalFilename);
            // On a name clash the current time is inserted before the extension: b.zip becomes
            // b_yyyyMMdd_HHmmss.zip with the digits filled in. Cutting the last four characters
            // removes exactly .zip, which the earlier check guarantees.
            if (destFile.exists()) {
                String baseName = originalFilename.substring(0, originalFilename.length() - 4);
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                originalFilename = baseName + "_" + timestamp + ".zip";
                destFile = new File(dir, originalFilename);
            }
            
            // 保存文件
            try (InputStream is = file.getInputStream();
                 FileOutputStream fos = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            
            // size is the byte length of the saved file, read after both streams are closed.
            return ResponseEntity.ok(Map.of("message", "上传成功", "file", originalFilename, "size", destFile.length()));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(500).body("上传失败: " + e.getMessage());
        }
    }
}
