/*
 * Returns the configured skin names as a JSON object whose values are {*[name]*} markers, the form
 * that MultiLanguageServletOutputStream replaces with translated text.
 */
package cn.elnorix.runtime.domain;

import cn.elnorix.common.util.PropertyUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DomainHelper {

	@PostMapping({"/getSkinList2"})
	public JSON getSkinList2(){
		Map<String,String> skins = new HashMap<String,String>();
		try {
			Properties properties = PropertyUtil.getProp("skin");
			String skinStr = properties.getProperty("skin");
			String[] skin = skinStr.split(",");
			for (String skin2 : skin) {
				// For skin=blue,red the result is {"blue":"{*[blue]*}","red":"{*[red]*}"}.
				skins.put(skin2,"{*["+skin2+"]*}");
			}
		} catch (Exception e) {
			// Any failure, including a missing skin property that makes split throw, yields the
			// single entry default.
			skins.put("default","default");
		}
		return JSONObject.parseObject(JSON.toJSONString(skins));
	}
}
