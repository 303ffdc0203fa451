/*
 * Exposes the sign-in endpoint. It looks the user up by name through UserService and checks the
 * raw password against the stored hash with the shared PasswordEncoder. On a match it returns a
 * token built from the username and role by JwtUtil.
 */
package com.lanbetec.controller;

import com.lanbetec.entity.User;
import com.lanbetec.service.UserService;
import com.lanbetec.utils.JwtUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
public class AuthController {
    @Autowired
    private UserService userService;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private JwtUtil jwtUtil;

    /**
     * Issues the token that the other endpoints read. Only active users (findByUsername) sign in.
     */
    @PostMapping("/login")
    public ResponseEntity<?> login(@RequestBody Map<String, String> body) {
        String password = body.get("password");
        User user = userService.findByUsername(body.get("username"));
        // An unknown user, an absent password and a wrong password all end in the same 401 body.
        // The password null check runs before matches is called, so matches never receives a null
        // password.
        if (user == null || password == null || !passwordEncoder.matches(password, user.getPassword())) {
            return ResponseEntity.status(401).body("用户名或密码错误");
        }
        // The JSON body holds a single key, token.
        return ResponseEntity.ok(Map.of("token", jwtUtil.generateToken(user.getUsername(), user.getRole())));
    }
}
