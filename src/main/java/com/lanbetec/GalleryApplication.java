/*
 * Starts the Spring Boot application, registers the MyBatis mappers under com.lanbetec.mapper and
 * turns on scheduled tasks. It also supplies the password encoder bean and serves files in the
 * upload folder over HTTP.
 */
package com.lanbetec;

import java.nio.file.Paths;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication
@MapperScan("com.lanbetec.mapper")
@EnableScheduling
public class GalleryApplication implements WebMvcConfigurer {

    /**
     * When gallery.upload-path is unset the value is upload, a relative path resolved against the
     * process working directory.
     */
    @Value("${gallery.upload-path:upload}")
    private String uploadPath;

    public static void main(String[] args) {
        SpringApplication.run(GalleryApplication.class, args);
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt stores its salt inside each hash, so PasswordEncoder.matches can check a raw
        // password against the stored value with no separate salt column.
        return new BCryptPasswordEncoder();
    }

    /**
     * The services hand out web paths such as /upload/album_1/x.jpg; they map onto the upload
     * folder.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The absolute path plus a trailing slash makes the location a folder. With upload-path
        // upload and a working directory of /srv/app, /upload/album_1/x.jpg is read from
        // /srv/app/upload/album_1/x.jpg.
        registry.addResourceHandler("/upload/**")
                .addResourceLocations("file:" + Paths.get(uploadPath).toAbsolutePath() + "/");
    }
}
