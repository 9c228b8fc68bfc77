/*
 * Stores monitor samples in a flat text file. writeFile appends a SystemMonitor's toString text
 * plus a comma-space separator, and readFile reads the whole file and splits it on that separator
 * into one string per sample. Both methods create a missing file first, and neither lets an
 * IOException escape.
 */
package cn.elnorix.runtime.system.monitor.util;

import cn.elnorix.runtime.system.monitor.model.SystemMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器监控 记录服务器内存、CPU等使用状况工具类
 *
 */
public class SystemMonitorUtil {
	
	private static final Logger LOG = LoggerFactory.getLogger(SystemMonitorUtil.class);

	/**
	 * 写入数据
	 * @param monitor
	 * @param filePath
	 */
	public static void writeFile(SystemMonitor monitor, String filePath){
		
		try {
			String toStr = monitor.toString()+", ";
			File systemMonitorFile = new File(filePath);
			if(!systemMonitorFile.exists()){//文件不存在 创建文件
				systemMonitorFile.createNewFile();
			}
			// The second argument opens the file in append mode, so earlier samples are kept.
			try (FileWriter fw=new FileWriter(filePath,true)) {
				fw.write(toStr);
				fw.flush();
			}
		} catch (IOException e) {
			LOG.error("ERROR FILE:"+ filePath);
			e.printStackTrace();
		}
	}
	
	public static List<String> readFile(String filePath){
		// Stays null when reading fails, so callers get null rather than a list.
		List<String> lists = null;
		
		try {
			File fileSystemMonitor = new File(filePath);
			if(!fileSystemMonitor.exists()){//文件不存在 创建文件
				fileSystemMonitor.createNewFile();
			}
			try (BufferedReader br=new BufferedReader(new FileReader(filePath))) {
				StringBuffer stbr = new StringBuffer();
				
				int num=0; 
				char[] c = new char[1024*1024];
				while((num=br.read(c))!=-1){
					stbr.append(new String(c, 0, num)) ;
				}
				String str = stbr.toString();
				// Split drops the empty piece after the final separator. An empty file yields a
				// list holding one empty string.
				String[] strs = str.split(", ");
				// Arrays.asList returns a fixed-size list, so callers cannot add or remove
				// entries.
				lists = Arrays.asList(strs);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return lists;
	}
}
