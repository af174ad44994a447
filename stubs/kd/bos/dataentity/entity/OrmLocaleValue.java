// Stand-in for the platform: the value of a multilingual field in a DynamicObject.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
