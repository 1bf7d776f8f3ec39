/*
 * Holds the game's display text and chooses a language slot at start-up. Most tables are static
 * arrays whose first index matches localeIndex: slot 0 holds the Chinese text and slot 1 is an
 * empty array or an empty string. The constructor also fills a Hashtable whose keys are short
 * interface labels, each mapped to an empty string. localize looks labels up in that table only
 * for the "ru" locale and otherwise returns the label unchanged.
 */
import java.util.Hashtable;

public class GameText {
    // 建筑名称及功能描述
    public static final String[][][] buildingInfo = {
            {
                    {"采油场", "采集油井和", "海洋里油田", "提供石油，", "供机器人运转"},
                    {"采矿场", "采集黄金", "提供黄金矿石。"},
                    {"炼金场", "将黄金矿石", "加工成金币，", "用以建造。", ""},
                    {"采石场", "采集用以建筑", "所必须的石料。", "", "", ""},
                    {"水库", "供应水分并", "可防止沙化。", "", ""},
                    {"水坝", "用以加固", "海岸线。", "", ""},
                    {"锅炉房", "取暖，抵御", "冰川移动。", "（需要煤）", ""},
                    {"煤矿", "从附近的山脉", "里采煤。", "（需要矿工", "的燃料）"},
                    {"铁矿", "在山里采集", "铁矿石。"},
                    {"水晶矿", "在矿山里采集", "水晶。"},
                    {"炼钢厂", "用铁矿石炼钢。", "（需要煤）", "", ""},
                    {"研究所", "用钢铁来制造", "生产工具。"},
                    {"水电站", "水力发电", "（需要水", "和工具）", ""},
                    {"能源库", "将电能储存", "起来，", "供应电池厂。"},
                    {"电池厂", "制造蓄电池，", "供机器人运转。"},
                    {"燃料厂", "电解水制造氢", "燃料，供机器", "人运转（需要", "水和电）", "", ""},
                    {"市场", "水晶交易。", ""}},
            {}
    };
    // 各阶段描述
    public static final String[] developmentStage = {"开发期：领地的初始结构已经创立。", ""};
    public static final String[] expansionStage = {"发展期：开始炼钢并且制造生产设备，能源有了进一步的开发。", ""};
    public static final String[] survivalThreat = {"生存的威胁：领土结构大大的增强，很多不同功能的建筑已经建造。你的任务是提供基本的保护来保证领土的安全。", ""};
    /**
     * Three warnings in the order north glacier, south sandstorm, east rising sea, the same order
     * used by lossMessages and defenseAdvice.
     */
    public static final String[][] threatTexts = {
            {
                    "北方的冰川威胁到你的领土，要阻止寒流需要在北部修建锅炉房并且别忘了供应足够的煤！",
                    "南部的沙尘暴正在来临，并且威胁到你的领土安全，修建水库能够阻止他们的入侵。",
                    "海平面正在上升，修建水坝来保护你的领土安全！"
            },
            {}
    };

    /**
     * Six quake labels in rising magnitude, level three at index 0 up to level eight at index 5.
     */
    public static final String[][] disasterLevels = {{"三级地震","四级地震","五级地震","六级地震","七级地震","八级地震"}, {}};
    public static final String[] gameOverFailure = {"游戏失败！", ""};
    public static final String[][] lossMessages = {
            {"冰川几乎摧毁了你经营的领地。", "南方的沙尘暴覆盖了你的领土。", "海啸摧毁了你的领地。"},
            {}
    };
    public static final String[] resourceLossMessage = {"你采集到基地的资源被可怕的飓风毁灭！", ""};
    /**
     * Short help-screen lines: key bindings for moving the selection box, building, the soft keys
     * and the shortcut keys, then publisher and contact lines.
     */
    public static final String[][] helpText = {
            {
                    "", "操作方法：", "游戏方法：",
                    "方向键或者", "1,2,3,4,6,7,8,9 -", "移动选择框；",
                    "中间键或者 5 - ", "在地表允许的地方",
                    "建造建筑物；", "左软键 -", "帮助，提示；",
                    "右软键 -", "呼出菜单;", "* - 建筑物数量；",
                    "0 - 仓库里的资源；", "# - 地图。",
                    "", "选择一个建筑物：", "左右或者 4,6 - 选择；",
                    "中间键或者 5 - 建造，", "如果资源允许。", "示例工作室制作",
                    "示例互动", "公司代理发行", "客服联系方式：",
                    "010-00000000", "13800000000", "support@publisher.example"
            },
            {}
    };
    public static final String[] planetIntro = {
            "随着环境的恶化，人类需要在太空中寻找新的星球来生存，在一个新发现的星球，适宜生存，同时也面临着巨大的自然灾难，你的任务是开发这里的资源来抵抗自然灾难。",
            ""
    };
    public static final String[][] defenseAdvice = {
            {
                    "北部受到逐渐逼近的冰川的威胁，为了抵御冰川迁移，众多的锅炉房正在修建中，煤如同金子般宝贵。",
                    "南部是一望无际的沙漠，从南部袭来的沙尘暴侵吞了新的领土。建造水库有助于减轻沙化的进程。",
                    "东部处于洪水的威胁，海平面不停的上升，海水溢出了海岸线并且淹没了附近的建筑物。在海岸线修建水坝来抵御洪灾。"
            },
            {}
    };

    /**
     * Twelve hints; indices 2 and 11 are empty strings.
     */
    public static final String[][] expansionAdvice = {
            {
                    "扩大生存领域：建造采矿场和炼金场提供建筑资金，采油场应该建造在油井或者海岸的附近。",
                    "由于资源匮乏，石头也是建筑中必要的，建造一个采石场离近山脉或者废墟。",
                    "",
                    "储存能源，建造更多的采油场可以使石油积聚的更快。",
                    "西部的山脉里可以开采到矿石，在煤矿和铁矿那里建造矿井。",
                    "收集煤和矿石，可以用来炼铁，别忘了提供机器人运转所需的能源。",
                    "建造炼钢厂和研究所来制造建造设备。",
                    "制造一些电能。你需要水和建筑设备来建造水电站，修建水库来提供水。水库也可以阻止沙化，因此在南部建造很有必要。",
                    "建造能源库来存储电能，电池厂来生产蓄电池。",
                    "电解水可以获得氢燃料，并且提供电能和水来维持。",
                    "存储能源供应机器人运转。",
                    "",
            },
            {}
    };
    /**
     * Either "en" or "ru" once the constructor has run.
     */
    public String locale;
    /**
     * 0 for en and 1 for ru, matching the slot order of the static tables.
     */
    public int localeIndex;
    private Hashtable translations = new Hashtable();
    public static final String[] endingWin = {"游戏结束！你建造了一个很大很繁荣的领地！所有的任务顺利完成，你在大自然的挑战下赢得了胜利！",""};
    public static final String[] endingLoss = {"游戏结束！你的领土很巩固。不幸的是，不是所有的任务都处理的恰当。",""};

    public GameText() {
        this.locale = System.getProperty("microedition.locale");
        if (this.locale != null) {
            // Keeps only the language part, so "ru-RU" becomes "ru"; a value shorter than two
            // characters makes substring throw StringIndexOutOfBoundsException.
            this.locale = this.locale.substring(0, 2).toLowerCase();
        } else {
            this.locale = "en";
        }
        // Any language other than ru falls back to en with slot 0.
        if (this.locale.compareTo("ru") == 0) {
            // Storing the literal again matters because localize compares with ==: the substring
            // result may be a different object with the same characters, while the literal is the
            // one interned object.
            this.locale = "ru";
            this.localeIndex = 1;
        } else {
            this.locale = "en";
            this.localeIndex = 0;
        }
        // 翻译表的键（值为空）
        translations.put("能源危机", "");
        translations.put("日期", "");
        translations.put("菜单", "");
        translations.put("继续", "");
        translations.put("新游戏", "");
        translations.put("帮助", "");
        translations.put("关于", "");
        translations.put("退出", "");
        translations.put("选项", "");
        translations.put("地图", "");
        translations.put("仓库", "");
        translations.put("建筑物", "");
        translations.put("地区", "");
        translations.put("北部", "");
        translations.put("南部", "");
        translations.put("东部", "");
        translations.put("游戏结束", "");
        translations.put("返回", "");
        // 选项 was already put above; this put replaces it with the same empty value, so the table
        // keeps one entry.
        translations.put("选项", "");
        translations.put("声音", "");
        translations.put("振动", "");
        translations.put("难度", "");
        translations.put("输入名字", "");
        translations.put("你持有 ", "");
        translations.put(" 得分.", "");
        translations.put("输入你的名字:", "");
        translations.put("高分榜", "");
        translations.put("单机", "");
        translations.put("联机", "");
        translations.put("查看", "");
        translations.put("记录", "");
        translations.put("祝贺!", "");
        translations.put("载入中...", "");
        translations.put("连接不可用", "");
        translations.put("空", "");
        translations.put("地震", "");
    }

    // 返回翻译后文本
    public String localize(String key) {
        String value;
        // A reference comparison, which holds only because the constructor stores the literal
        // "ru".
        if (this.locale == "ru")
            value = (String) this.translations.get(key);
        else
            value = key;
        // Under ru a key missing from the table shows as "###", and a null key makes Hashtable.get
        // throw NullPointerException; under en a null key also comes back as "###".
        if (value == null)
            value = "###";
        return value;
    }
}
