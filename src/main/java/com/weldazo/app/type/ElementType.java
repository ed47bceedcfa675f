package com.weldazo.app.type;

/**
 * 元素类型
 */
public enum ElementType {

    /**
     * Kinds of identifier element; each constant's trailing comment names what it identifies.
     */
    ELT_DEVICE,    // 设备号
    ELT_USERID,    // userid
    ELT_PHONE,     // 手机
    ELT_USERNAME,  // 用户名
    ELT_MAIL,      // 邮箱
    ELT_QQ,        // QQ
    ELT_SINA       // 新浪微薄
}
