/**
 * 游戏文字
 */
public final class GameStrings {
    /** 地名，按地图编号 */
    public static final String[] locationNames = {"龙吟村", "后山"};

    /** 人物名，按说话人字母('a'起)，亦按队伍序号：0 龙剑鸣，1 木修罗 */
    public static final String[] characterNames = {"龙剑鸣", "木修罗", "村长", "神仙姊姊", "山贼", "野狼"};
}
