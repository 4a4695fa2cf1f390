/*
 * Static helpers for the HTTP layer: checking service names against a pattern, reading the media
 * type and charset from a request's Content-Type, and turning request input into nested maps. For
 * request parameters, names with dots and [n] indexes become nested maps and lists. Every name is
 * first checked so that no index reaches the total number of parameters, and any parsing failure
 * is reported as LOException.
 */
package cn.talreren.protocol.http;

import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.exception.LOException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;

import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

public class JettyRelatedUtil {

    /**
     * Word characters or hyphens, then a dot, then word characters, hyphens or dots: "user.get"
     * and "a-b.c.d" match, "user" and ".get" do not.
     */
    private static final String LOS_NAME_PATTERN_STRING = "^[\\w\\-]+\\.[\\w\\-\\.]+$";
    private static final Pattern LOS_NAME_PATTERN = Pattern.compile(LOS_NAME_PATTERN_STRING);

    /** 校验服务的名称是否合法 */
    public static void check(String losName) throws LOException {
        if (losName == null) {
            throw new LOException("LOS Name is null.");
        }
        if (!LOS_NAME_PATTERN.matcher(losName).matches()) {
            throw new LOException("LOS Name=" + losName
                    + ",Not matched by regex=" + LOS_NAME_PATTERN_STRING + ".");
        }
    }

    /** 获取MediaType */
    public static MediaType getMediaType(ServletRequest request) {
        String contentType = request.getContentType();
        if (!StringUtils.hasText(contentType)) {
            contentType = "*";
        }
        if (StringUtils.hasText(contentType)) {
            // An unparsable Content-Type makes parseMediaType throw InvalidMediaTypeException.
            return MediaType.parseMediaType(contentType);
        }
        return null;
    }

    /** 获取请求的Http内容编码字符集 */
    public static String getCharset(ServletRequest request, String defaultCharset) {
        MediaType mediaType = getMediaType(request);
        if (mediaType != null) {
            Charset charset = mediaType.getCharset();
            if (charset != null) {
                // For "application/json;charset=UTF-8" this returns "UTF-8"; otherwise the default
                // is used.
                return charset.displayName();
            }
        }
        return defaultCharset;
    }

    /**
     * 获取入参参数列表
     * 1. 从JSON字符串解析
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(String json) {
        Map<?, ?> map = LOJsonUtil.jsonStringToMap(json);
        // Unchecked cast: the parsed JSON object's keys are taken to be strings.
        return (Map<String, Object>) map;
    }

    /**
     * 获取入参参数列表
     * 1. 从请求参数解析
     */
    public static Map<String, Object> toMap(Map<String, String[]> parameters) throws LOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>(16);
        Iterator<Map.Entry<String, String[]>> i = parameters.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String[]> entry = i.next();
            String k = entry.getKey().toString();
            String[] v = entry.getValue();
            try {
                // Any failure while checking or placing a parameter, such as a non-numeric index
                // or an index clash, is rethrown as LOException naming the parameter.
                checkIndexes(k, parameters.size());
                pmap(map, k, v);
            } catch (Throwable th) {
                // 防止异常客户端提交严重不正确的数据
                throw new LOException("Paramter<" + k + "> format error: " + th.getMessage());
            }
        }
        return map;
    }

    /** 数组索引不能超过请求参数的个数 */
    private static void checkIndexes(String name, int maxSize) {
        // Walks the dot-separated segments and parses the first [n] in each; with 2 parameters,
        // "a[3].b" fails because 3 >= 2.
        int start = 0;
        while (true) {
            int dot = name.indexOf('.', start);
            String seg = (dot == -1 ? name.substring(start) : name.substring(start, dot));
            int leftBracket = seg.indexOf('[');
            if (leftBracket != -1) {
                int rightBracket = seg.indexOf(']', leftBracket);
                if (rightBracket != -1) {
                    int arrIdx = Integer.parseInt(seg.substring(leftBracket + 1, rightBracket));
                    if (arrIdx >= maxSize) {
                        throw new IllegalArgumentException("Array index " + arrIdx + " out of range");
                    }
                }
            }
            if (dot == -1) {
                return;
            }
            start = dot + 1;
        }
    }

    @SuppressWarnings("unchecked")
    private static void pmap(Map<String, Object> map, String name, String[] value) {
        // "items[1].name"=["x"] takes prefix "items", pads its list to [null, null], puts a new
        // map in slot 1 and recurses with "name", giving {items=[null, {name=x}]}.
        int idx = name.indexOf('.');
        String cfn = (idx == -1 ? name : name.substring(0, idx));
        int leftBracket = cfn.indexOf('[');
        if (leftBracket != -1) { // 处理数组
            int rightBracket = cfn.indexOf(']', leftBracket);
            // A segment with '[' but no ']' makes substring throw, which toMap reports as a format
            // error.
            int arrIdx = Integer.parseInt(cfn.substring(leftBracket + 1, rightBracket)); // 数组索引
            cfn = cfn.substring(0, leftBracket);
            List<Object> list = (List<Object>) map.get(cfn);
            if (list == null) {
                list = new ArrayList<Object>(8);
                map.put(cfn, list);
            }
            if (list.size() <= arrIdx) { // 补数组索引时的前填充对象
                for (int i = list.size(); i <= arrIdx; i++) {
                    list.add(i, null);
                }
            }
            if (idx == -1) { // 非静态后填充对象，如，name[0]="a";name[1]="b"
                // A single value is stored as its String; two or more keep the whole array.
                list.set(arrIdx, value.length > 1 ? value : value[0]);
            } else { // 静态后填充对象，如，name[0].q="a";name[1].w="b"
                // If slot arrIdx already holds a plain value, for example from "a[0]=x" and then
                // "a[0].b=y", this cast throws and toMap reports it.
                Map<String, Object> v = (Map<String, Object>) list.get(arrIdx);
                if (v == null) {
                    v = new ConcurrentHashMap<String, Object>(8);
                    list.set(arrIdx, v);
                }
                pmap(v, name.substring(idx + 1), value);
            }
        } else { // 处理非数组
            if (idx == -1) {
                map.put(name, value.length > 1 ? value : value[0]);
            } else {
                // As with lists, a key first given a plain value and later used as a dotted prefix
                // fails this cast.
                Map<String, Object> v = (Map<String, Object>) map.get(cfn);
                if (v == null) {
                    v = new ConcurrentHashMap<String, Object>(8);
                    map.put(cfn, v);
                }
                pmap(v, name.substring(idx + 1), value);
            }
        }
    }

}
