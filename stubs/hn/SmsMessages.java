/*
 * 短信计费SDK hn.SmsMessages 的替身（stand-in）。
 * 真正的计费服务在此无法获得，也不重建：本类只让游戏的购买画面能够运行。
 * 它从不发送短信，check() 总是回答"未付费"；只有测试自己把 answerSent 置为 true，
 * check() 才回答"已发送"(0)。
 */
package hn;

public class SmsMessages {
    /** 只由测试设置：为 true 时 check() 回答已发送 */
    public static boolean answerSent = false;

    /** 需要发送的短信条数 */
    public int threshold;
    public String prefix;
    public String suffix;
    public String confirmText;
    public String doneText;

    /**
     * 按计费等级设置条数与提示文字
     */
    public void setLevel(int level) {
        this.threshold = level > 0 ? level : 1;
        this.prefix = "短信购买：共需发送" + this.threshold + "条短信。";
        this.suffix = "（计费服务替身，不会真的发送短信）";
        this.confirmText = "短信发送失败，请确认后重试。";
        this.doneText = "购买完成，谢谢支持！";
    }

    /**
     * 发送一条短信。返回 0 表示已发送，其它值表示未付费
     */
    public int check() {
        return answerSent ? 0 : 1;
    }
}
