/*
 * Splits dot-separated names into RocketMQ topic and tag parts and builds names back from them.
 * Callee names read as topic.tag, while service names read as gear.topic with an optional third
 * segment of '-'-joined tags. Tag sets are joined into one subscription string, with
 * ROCKET_MQ_TAG_ALL as the fallback when there is nothing to join.
 */
package cn.talreren.protocol.mq;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class MqUtil {

    /**
     * Escaped because String.split takes a regex, and a bare '.' would match every character and
     * leave no segments.
     */
    private static final String SERVICE_NAME_SPLIT_CHAR = "\\.";

    private static final String SERVICE_NAME_SPLIT = ".";

    private static final String TAG_SPLIT = "-";

    /**
     * Matches a whole name of exactly two dot-separated segments, each made of one or more ASCII
     * letters, digits or hyphens.
     */
    public static final String MQ_LOS_VALID_PATTERN_STR = "^[a-zA-Z0-9-]+" + SERVICE_NAME_SPLIT_CHAR + "[a-zA-Z0-9-]+$";

    public static final Pattern MQ_LOS_PATTERN = Pattern.compile(MQ_LOS_VALID_PATTERN_STR);

    public static final String MQ_LOSCLIENT_VALID_PATTERN_STR = "^[a-zA-Z0-9-]+" + SERVICE_NAME_SPLIT_CHAR
            + "[a-zA-Z0-9-]+$";

    public static final Pattern MQ_LOSCLIENT_PATTERN = Pattern.compile(MQ_LOSCLIENT_VALID_PATTERN_STR);

    /**
     * 正则表达式匹配
     * @param origin 源字符串
     * @param pattern 正则表达式
     * @return 匹配成功
     */
    public static boolean regularExpressionMatcher(String origin, Pattern pattern) {
        // A null pattern accepts everything; otherwise the whole string must match, not just a
        // prefix.
        if (pattern == null) {
            return true;
        }
        Matcher matcher = pattern.matcher(origin);
        return matcher.matches();
    }

    /**
     * 从callee名字路由解析出要订阅topic
     * @param calleeName
     * @return
     */
    public static String calleeName2Topic(String calleeName) {
        // split drops trailing empty segments, so "order." gives one segment and null, while
        // "order.pay" gives "order".
        String[] s = calleeName.split(SERVICE_NAME_SPLIT_CHAR);
        if (s.length >= 2) {
            return s[0];
        }
        return null;
    }

    /**
     * 从callee名字路由解析出要订阅tag
     * @param calleeName
     * @return
     */
    public static String calleeName2Tag(String calleeName) {
        String[] s = calleeName.split(SERVICE_NAME_SPLIT_CHAR);
        if (s.length >= 2) {
            return s[1];
        }
        return null;
    }

    /**
     * 从服务名字解析出要订阅topic
     * @param serviceName
     * @return
     */
    public static String serviceName2Topic(String serviceName) {
        // In a service name the first segment is the gear name, so the topic is the second:
        // "order.orderReceive" gives "orderReceive".
        String[] s = serviceName.split(SERVICE_NAME_SPLIT_CHAR);
        if (s.length >= 2) {
            return s[1];
        }
        return null;
    }

    /**
     * 从服务名字解析订阅tags串
     * @param serviceName
     * @return
     */
    public static String serviceName2Tags(String serviceName) {
        // Only the third segment is read, so "order.orderReceive.tagA-TagB" gives "tagA-TagB";
        // with fewer than three segments the all-tags constant is returned instead of null.
        String[] s = serviceName.split(SERVICE_NAME_SPLIT_CHAR);
        if (s.length >= 3) {
            return s[2];
        }
        return MqConstant.ROCKET_MQ_TAG_ALL;
    }

    /**
     * 从服务名字解析订阅tag列表
     * @param serviceName
     * @return
     */
    public static Set<String> serviceName2TagSet(String serviceName) {
        String tags = serviceName2Tags(serviceName);
        return tags2Set(tags);
    }

    /**
     * tag字符串转换成set
     * @param tags
     * @return
     */
    public static Set<String> tags2Set(String tags) {
        // Null or empty input yields a new mutable set holding only the all-tags constant.
        if (StringUtils.isEmpty(tags)) {
            Set<String> set = new HashSet<String>();
            set.add(MqConstant.ROCKET_MQ_TAG_ALL);
            return set;
        }

        // Duplicates collapse in the set, so "tagA-tagA-tagB" gives {tagA, tagB}.
        String[] tagArray = tags.split(TAG_SPLIT);

        return new HashSet<String>(Arrays.asList(tagArray));
    }

    /**
     * 把tag列表转换成mq的sub tag串
     * @param existTagSet
     * @return
     */
    public static String tagsSet2MqSubExpression(Set<String> existTagSet) {
        if (existTagSet.isEmpty()) {
            return MqConstant.ROCKET_MQ_TAG_ALL;
        }
        StringBuilder subExpressionBuild = new StringBuilder();
        // HashSet iteration order is unspecified, so the tag order in the result can vary.
        for (String tag : existTagSet) {
            subExpressionBuild.append(tag);
            subExpressionBuild.append(MqConstant.ROCKET_MQ_TAG_SPLIT);
        }
        // Drops the last two characters to strip the trailing separator, which relies on
        // ROCKET_MQ_TAG_SPLIT being two characters long.
        return subExpressionBuild.substring(0, subExpressionBuild.length() - 2);
    }

    /**
     * 把tag列表转换成mq的sub tag串
     * @param tags
     * @return
     */
    public static String set2MqTags(Set<String> tags) {
        // Unlike tagsSet2MqSubExpression, this treats null like an empty set and maps it to the
        // all-tags constant.
        if (tags != null && !tags.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            for (String tag : tags) {
                buf.append(tag);
                buf.append(MqConstant.ROCKET_MQ_TAG_SPLIT);
            }
            return buf.substring(0, buf.length() - 2);
        }
        return MqConstant.ROCKET_MQ_TAG_ALL;
    }

    /**
     * 根据分组名和topic生成服务名字
     * @param gearName
     * @param topic
     * @return
     */
    public static String topic2ServiceName(String gearName, String topic) {
        return gearName + SERVICE_NAME_SPLIT + topic;
    }

    public static String topicAndTags2ServiceName(String gearName, String topic, String tags) {
        return String.format("%s.%s.%s", gearName, topic, tags);
    }

    /**
     * 根据服务名字获取分组名
     * @param serviceName
     * @return
     */
    public static String getGearName(String serviceName) {
        // Takes the first segment, so a name with no dot comes back whole; a name made only of
        // dots yields an empty array and throws ArrayIndexOutOfBoundsException.
        return serviceName.split(SERVICE_NAME_SPLIT_CHAR)[0];
    }

    /**
     * Runs the conversions on sample names. The final pattern check prints false because the
     * sample has three dot-separated segments, and removeAll prints true after emptying
     * existTagSet.
     */
    public static void main(String[] args) {
        System.out.println(serviceName2TagSet("order.orderReceive"));
        System.out.println(serviceName2Topic("order.orderReceive"));
        System.out.println(serviceName2Topic("order.orderReceive.tagA-TagB"));
        System.out.println(serviceName2Tags("order.orderReceive.tagA-TagB"));
        System.out.println(topic2ServiceName("order", "orderReceive"));
        System.out.println(topicAndTags2ServiceName("order", "orderReceive", "tagA-TagB"));
        System.out.println(getGearName("order.orderReceive"));

        String tagA = "tagA";
        String tagB = "tagB";
        Set<String> tagSet = new HashSet<String>();
        tagSet.add(tagA);
        tagSet.add(tagB);
        System.out.println(set2MqTags(tagSet));

        Set<String> existTagSet = new HashSet<String>();
        existTagSet.add(tagA);
        existTagSet.add(tagB);
        System.out.println(existTagSet.containsAll(tagSet));
        System.out.println(existTagSet.removeAll(tagSet));

        System.out.println(regularExpressionMatcher("lo-tutorial.topic-ORDER-AMS-submit.1001301003", MQ_LOS_PATTERN));
    }
}
