/*
 * Declares user account operations: lookup by username, email or id, registration and update,
 * listing all users or those with a given status, counting, and two levels of deletion.
 */
package com.lanbetec.service;

import com.lanbetec.entity.User;

import java.util.List;

public interface UserService {
    User findByUsername(String username);

    void register(User user);

    void updateUser(User user);

    List<User> findAll();

    void deleteUser(Long id);

    long countUsers();

    User findByEmail(String email);

    List<User> findAllWithStatus(int status);

    void deleteUserCompletely(Long id);

    User findById(Long id);
}
