/*
 * Rounds a decimal string to a given scale with a named RoundingMode and returns null for blank
 * input.
 */
package org.talend.transform.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public class ArithmeticUtils {
    public static BigDecimal round(String value, String scale, String roundingModeValue) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // A non-numeric value makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal result = new BigDecimal(value);
        if (!StringUtils.isBlank(scale)) {
            if (!StringUtils.isSignNumeric(scale)) {
                throw new RuntimeException(Messages.getMessage("ArithmeticUtils.RoundScaleNotNumeric",
                        Objects.toString(scale)));
            }
            // HALF_DOWN is the default: 2.345 at scale 2 gives 2.34, where HALF_UP would give
            // 2.35.
            RoundingMode roundingMode = RoundingMode.HALF_DOWN;
            if (!StringUtils.isBlank(roundingModeValue)) {
                try {
                    // The mode name must match an enum constant exactly, such as HALF_UP.
                    roundingMode = RoundingMode.valueOf(roundingModeValue);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(Messages.getMessage("ArithmeticUtils.RoundingModeNotFromTheEnumList",
                            Objects.toString(roundingModeValue)));
                }
            }
            // A blank scale leaves the value unrounded; a negative scale rounds left of the point,
            // e.g. 1250 at scale -2 gives 1.2E+3.
            result = result.setScale(Integer.valueOf(scale), roundingMode);
        }
        return result;
    }
}
