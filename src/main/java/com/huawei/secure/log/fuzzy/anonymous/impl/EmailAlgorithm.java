/*
 * Masks the local part and the host name of an email address but keeps the '@' and the last domain
 * label.
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

/**
 * 邮箱脱敏
 *
 */
public class EmailAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        String user = StringUtils.substringBeforeLast(input, "@");
        String hostDomain = StringUtils.substringAfterLast(input, "@");
        String domain = StringUtils.substringAfterLast(hostDomain, ".");

        // Without an '@', user equals the whole input, so everything is masked.
        if (input.equals(user) || input.equals(hostDomain)) {
            return maskAll(input);
        }
        String hostName = StringUtils.substringBeforeLast(hostDomain, ".");
        return StringUtils.repeat('*', user.length()) + "@" + StringUtils.repeat('*', hostName.length()) + "." + domain;
    }
}
