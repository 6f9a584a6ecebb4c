/*
 * Gender as an enum with two constants, MALE at ordinal 0.
 */
package kr.pelvara.common;

public enum Gender {
    MALE,
    FEMALE
}
