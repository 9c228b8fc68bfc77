/*
 * Periodically sweeps the shared WordEditEnv.wordFieldIsEdit map and drops each entry whose edit
 * time is at least two minutes old. The Quartz annotations stop runs from overlapping and persist
 * job data between runs. Any exception is logged and swallowed, so the job keeps running on later
 * triggers.
 */
package cn.elnorix.runtime.dynaform.form.ejb;

import cn.elnorix.runtime.dynaform.form.service.WordEditEnv;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class WordFieldIsEditJob extends QuartzJobBean {
	
	public static final Logger LOG = LoggerFactory.getLogger(WordFieldIsEditJob.class);
	
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		try{
			Map<String, WordFieldIsEdit> map = WordEditEnv.wordFieldIsEdit;
			Date curDate = new Date();
			if(!map.isEmpty()){
				Set<Map.Entry<String, WordFieldIsEdit>> set = map.entrySet();
				Iterator<Map.Entry<String, WordFieldIsEdit>> it = set.iterator();
				while(it.hasNext()){
					Map.Entry<String, WordFieldIsEdit> entry = it.next();
					String wordid = entry.getKey();
					WordFieldIsEdit word = entry.getValue();
					// 1000*60*2 = 120000 ms, so an entry edited 120000 ms before curDate is
					// removed and one edited 119999 ms before it stays.
					if((curDate.getTime() - word.getEditTime().getTime())>=1000*60*2){
						WordEditEnv.wordFieldIsEdit.remove(wordid);
					}
				}
			}
		}catch (Exception e) {
			LOG.error("WordFieldIsEdit Job Error: ", e);
		}
	}
}
