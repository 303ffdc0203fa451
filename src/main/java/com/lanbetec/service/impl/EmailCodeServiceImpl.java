/*
 * Stores one code per email with a five-minute lifetime and checks a code by asking the mapper for
 * a matching row it reports as valid.
 */
package com.lanbetec.service.impl;

import com.lanbetec.entity.EmailCode;
import com.lanbetec.mapper.EmailCodeMapper;
import com.lanbetec.service.EmailCodeService;

import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailCodeServiceImpl implements EmailCodeService {
    
    @Autowired
    private EmailCodeMapper emailCodeMapper;
    
    @Override
    public void saveEmailCode(String email, String code) {
        // Earlier codes for the address are removed first, so a new send replaces any previous
        // code.
        emailCodeMapper.deleteByEmail(email);
        
        EmailCode emailCode = new EmailCode();
        emailCode.setEmail(email);
        emailCode.setCode(code);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Expiry is the save time plus five minutes, e.g. a code saved at 14:02:30 expires at
        // 14:07:30.
        calendar.add(Calendar.MINUTE, 5);
        emailCode.setExpireTime(calendar.getTime());

        emailCodeMapper.insertEmailCode(emailCode);
    }
    
    @Override
    public boolean validateEmailCode(String email, String code) {
        // Checking leaves the row in place; clearEmailCode is the separate call that removes it.
        EmailCode emailCode = emailCodeMapper.findValidCode(email, code);
        return emailCode != null;
    }
    
    @Override
    public void clearExpiredCodes() {
        emailCodeMapper.deleteExpiredCodes();
    }
    
    @Override
    public void clearEmailCode(String email) {
        emailCodeMapper.deleteByEmail(email);
    }
}
