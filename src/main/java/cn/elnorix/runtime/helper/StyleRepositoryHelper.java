/*
 * Looks up style repository entries through the design-time style service. The instance method
 * lists an application's styles using a service fetched once in the constructor. The static method
 * fetches the service on each call and returns a single style's content.
 */
package cn.elnorix.runtime.helper;

import cn.elnorix.common.model.stylerepository.StyleRepositoryVO;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.style.repository.service.StyleRepositoryDesignTimeService;

import java.util.Collection;

public class StyleRepositoryHelper {
	private StyleRepositoryDesignTimeService process = null;
	
	public StyleRepositoryHelper() throws Exception {
		process = DesignTimeServiceManager.styleRepositoryDesignTimeService();
	}
	
	/**
	 * @description 列出应用下的所有样式
	 * @throws Exception
	 */
	public Collection<StyleRepositoryVO> get_listStyleByApp(String application) throws Exception{
		return process.getStyleRepositoryByApplication(application);
	}	
	
	public static String getStyleContent(String styleid)throws Exception{
		StyleRepositoryDesignTimeService sp = DesignTimeServiceManager.styleRepositoryDesignTimeService();
		StyleRepositoryVO sv = sp.doView(styleid);
		// The method returns null when doView finds no style for the id.
		if(sv!=null)return sv.getContent();
		return null;
	}
}
