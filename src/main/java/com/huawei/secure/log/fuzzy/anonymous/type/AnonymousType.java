package com.huawei.secure.log.fuzzy.anonymous.type;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

/**
 *  脱敏类型
 */
public interface AnonymousType {

    /**
     * 获取脱敏类型对应的标识
     * @return 脱敏类型标识符
     */
    char getSymbol();

    /**
     * 脱敏类型对应的脱敏算法
     * @return 算法
     */
    AnonymousAlgorithm getAlgorithm();

}
