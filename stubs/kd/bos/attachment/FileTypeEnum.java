// Stand-in for the platform: kinds of stored files.
package kd.bos.attachment;

public enum FileTypeEnum {
    IMAGE, ATTACHMENT
}
