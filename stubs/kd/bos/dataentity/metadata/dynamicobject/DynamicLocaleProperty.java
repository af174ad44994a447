// Stand-in for the platform: the per-language rows of multilingual fields; the stand-in keeps multilingual values in the field itself, so no type carries one.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
