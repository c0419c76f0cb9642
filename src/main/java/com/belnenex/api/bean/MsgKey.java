/*
 * Holds string message keys; the nested Value interface holds the int picture-mode codes 1 to 3,
 * ordered near, standard, far.
 */
package com.belnenex.api.bean;

public interface MsgKey {
    String REPORT_INFO = "reportInfo";
    String CARBEAT = "carbeat";
    String REPLY_CARBEAT = "replyCarbeat";
    String CAR_PIC_MODE = "carPicMode";

    interface Value {
        public static final int PIC_MODE_NEAR = 1;//近景模式
        public static final int PIC_MODE_STANDARD = 2;//标准模式
        public static final int PIC_MODE_FAR = 3;//远景模式
    }
}
