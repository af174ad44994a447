/*
 * Extension hooks for import templates: one runs before base data defaults are set and one
 * supplies the A2 tips; by default they do nothing and return an empty list.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPlugin;

/**
 * 导入模板扩展接口
 */
@SdkPlugin(name = "导入模板扩展接口")
public interface ImportTemplateListener {

	/**
	 * 下载导入模板前获取基础资料默认值
	 * @param evt 基础资料信息
	 */
	default void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt){}

	/**
	 * 动态修改模板A2的注意事项tips
	 * @return tips
	 */
	default List<String> customTemplateA2Tips(){
		return new ArrayList<String>();
	}
	
}
