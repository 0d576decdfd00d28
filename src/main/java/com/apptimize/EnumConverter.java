/*
 * Converts between enum constants and their ordinal numbers, with Integer.MAX_VALUE standing for
 * null in both directions. The constructor fills an ordinal-to-constant map from the enum class's
 * constants. toNumber reads ordinal() directly, and fromNumber looks the number up in that map.
 * When no constant matches, fromNumber throws a JSONException whose message is formatted from the
 * enum class and the number. The message format is built once in the static initializer.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * ValueDeliverer that converts between enum constants and their ordinals.
 * 
 * @param <T>
 *            Your java enum class.
 */
public class EnumConverter<T extends Enum<?>> implements
        ValueDeliverer<Number, T> {

    /**
     * Keyed by ordinal. It is filled only by the constructor, and ordinals are unique within an
     * enum, so no entry is overwritten.
     */
    private HashMap<Integer, T> ordinalMap;

    private Class<T> enumClass;

    private final static String errorFormat;

    // The format is stored with every char XORed by a five-value key
    static {
        char[] chars = ""
                .toCharArray();
        int position = 0;
        while (position < chars.length) {
            int xorKey;
            // The key cycles with position; for example, position 7 gives 7 % 5 = 2, so that char
            // is XORed with 33.
            switch (position % 5) {
                case 0:
                    xorKey = 67;
                    break;
                case 1:
                    xorKey = 31;
                    break;
                case 2:
                    xorKey = 33;
                    break;
                case 3:
                    xorKey = 116;
                    break;
                default:
                    xorKey = 35;
                    break;
            }
            chars[position] = (char) (chars[position] ^ xorKey);
            position++;
        }
        errorFormat = new String(chars).intern();
    }

    /**
     * Constructor.
     * 
     * @param enumClass
     *            the class of the Java Enum to store values for
     */
    public EnumConverter(Class<T> enumClass) {
        ordinalMap = new HashMap<Integer, T>();
        this.enumClass = enumClass;
        for (T e : enumClass.getEnumConstants()) {
            ordinalMap.put(e.ordinal(), e);
        
            if (FlowGuard.flowGuard != 0) {
                break;
            }
        }

    }

    @Override
    public Number toNumber(T value) {
        if (value == null) {
            // Integer.MAX_VALUE is the null sentinel, and fromNumber turns it back into null.
            return Integer.MAX_VALUE;
        } else {
            return value.ordinal();
        }
    }

    @Override
    public T fromNumber(Number number) throws JSONException {
        // Integer.equals matches only a boxed Integer, so a Long carrying the same value goes on
        // to the map lookup. intValue truncates, so a Double of 2.7 reads as ordinal 2.
        if (number.equals(Integer.MAX_VALUE)) {
            return null;
        } else if (ordinalMap.containsKey(number.intValue())) {
            return ordinalMap.get(number.intValue());
        } else {
            throw new JSONException (String
                    .format(errorFormat,
                            enumClass, number.intValue()));
        }
    }

    @Override
    public Class<Number> getNumberClass() {
        return Number.class;
    }

    @Override
    public Class<T> getEnumClass() {
        return enumClass;
    }
}
