package kr.pelvara.common.fcm.dto;

/**
 * The partner has read the messages sent so far.
 */
public final class ReadMessageFcmDto extends AbstractFcmDto {
}
