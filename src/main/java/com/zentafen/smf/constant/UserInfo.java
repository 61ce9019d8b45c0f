/*
 * Defines application-level attribute keys, each bound to a value type that sets its numeric code
 * and decides which typed getter may read it. Each constant owns one CommonValue box, reached
 * through object(), whose public fields callers write directly. The getter matching the declared
 * type (to_string, to_int, to_boolean or to_double) reads the field for that type, and any other
 * getter throws SmfException naming the getter that fits. All four constants are declared with
 * String.
 */
package com.zentafen.smf.constant;

import com.zentafen.smf.exception.SmfException;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用层设置的一些属性信息
 */
public enum UserInfo {
    NONE(String.class),

    SMF_TRACE_ID(String.class),

    SMF_DEFAULT_DEVID(String.class),

    SMF_LOG_DIR(String.class);


    /**
     * Type offset set by the constructor. A type outside the four tested ones leaves it at the int
     * default of 0, so code() would return the bare ordinal.
     */
    int base;
    Class type;
    CommonValue inner_obj;
    /**
     * Maps a fully qualified type name to the getter name suggested in error messages. Each
     * constant builds its own copy.
     */
    Map<String, String> inner_map = new HashMap<String, String>();
    UserInfo(Class type) {
        this.type = type;
        inner_obj = new CommonValue();

        // 按值类型决定编码偏移,String为0x100000
        if (this.type.equals(String.class)) {
            base = 0x10 << 16;
        } else if (this.type.equals(Integer.class)) {
            base = 0x20 << 16;
        } else if (this.type.equals(Boolean.class)) {
            base = 0x30 << 16;
        } else if (this.type.equals(Double.class)) {
            base = 0x40 << 16;
        }

        inner_map.put("java.lang.String", "to_string");
        inner_map.put("java.lang.Integer", "to_int");
        inner_map.put("java.lang.Boolean", "to_boolean");
        inner_map.put("java.lang.Double", "to_double");
    }

    public int code() {
        // Ordinal plus type offset. For example, SMF_TRACE_ID is ordinal 1 with the String offset
        // 0x100000, giving 0x100001.
        return ordinal() + base;
    }

    /**
     * Inner, non-static class, so each box belongs to the enclosing constant; its fields start at
     * null, 0, false and 0.0.
     */
    public class CommonValue{
        public  String str_value;
        public  int int_value;
        public  boolean bool_value;
        public  double double_value;

    }

    /**
     * Returns the single box held by this constant, not a copy. Because an enum constant is one
     * instance, a value written here is seen by every later reader of the same constant.
     */
    public CommonValue object() {
        return inner_obj;
    }

    /**
     * 取字符串值
     */
    public String to_string() {
        if (this.type.equals(String.class))
        {
            return inner_obj.str_value;
        }
        else
        {
            // For a constant declared with Integer, this message would read "no String value, try
            // to_int".
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no String value, try " + inner_map.get(this.type.getName()));
        }
    }

    /**
     * 取int值.
     */
    public int to_int() {
        if (this.type.equals(Integer.class))
        {
            return inner_obj.int_value;
        }
        else
        {
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no Integer value, try " + inner_map.get(this.type.getName()));
        }
    }

    /**
     * 取boolean值.
     */
    public boolean to_boolean() {
        if (this.type.equals(Boolean.class))
        {
            return inner_obj.bool_value;
        }
        else
        {
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no Boolean value, try " + inner_map.get(this.type.getName()));
        }
    }

    /**
     * 取double值.
     */
    public double to_double() {
        if (this.type.equals(Double.class))
        {
            return inner_obj.double_value;
        }
        else
        {
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no Double value, try " + inner_map.get(this.type.getName()));
        }
    }
}
