/*
 * Holds one sample of server load figures (CPU load, thread count, heap and non-heap use, total
 * memory and a time) and renders it as a JSON-style object string. Every field is an untyped
 * Object, so any value is accepted, and toString writes each value's own string form without
 * quotes. Numbers therefore give valid JSON, but a String value would appear unquoted and a null
 * field prints as null.
 */
package cn.elnorix.runtime.system.monitor.model;

/**
 *  服务器监控实体类
 */
public class SystemMonitor {
	
	private Object cpuLoad;
	private Object threadNum;
	private Object heapSizeUsed;
	private Object nonHeapSizeUsed;
	private Object totalMemorySize;
	private Object time;
	
	public Object getCpuLoad() {
		return cpuLoad;
	}
	public void setCpuLoad(Object cpuLoad) {
		this.cpuLoad = cpuLoad;
	}
	public Object getThreadNum() {
		return threadNum;
	}
	public void setThreadNum(Object threadNum) {
		this.threadNum = threadNum;
	}
	public Object getHeapSizeUsed() {
		return heapSizeUsed;
	}
	public void setHeapSizeUsed(Object heapSizeUsed) {
		this.heapSizeUsed = heapSizeUsed;
	}
	public Object getNonHeapSizeUsed() {
		return nonHeapSizeUsed;
	}
	public void setNonHeapSizeUsed(Object nonHeapSizeUsed) {
		this.nonHeapSizeUsed = nonHeapSizeUsed;
	}
	public Object getTotalMemorySize() {
		return totalMemorySize;
	}
	public void setTotalMemorySize(Object totalMemorySize) {
		this.totalMemorySize = totalMemorySize;
	}
	public Object getTime() {
		return time;
	}
	public void setTime(Object time) {
		this.time = time;
	}
	
	@Override
	public String toString() {
		// The keys come out in a fixed order, e.g. cpuLoad 0.5 and threadNum 40 give
		// {"cpuLoad":0.5,"threadNum":40,...}. Fields are joined by a bare comma with no space.
		// This matters because SystemMonitorUtil.readFile splits records on comma-space.
		StringBuffer stbr=new StringBuffer();
		stbr.append("{\"cpuLoad\":").append(this.cpuLoad).append(",");
		stbr.append("\"threadNum\":").append(this.threadNum).append(",");
		stbr.append("\"heapSizeUsed\":").append(this.heapSizeUsed).append(",");
		stbr.append("\"nonHeapSizeUsed\":").append(this.nonHeapSizeUsed).append(",");
		stbr.append("\"totalMemorySize\":").append(this.totalMemorySize).append(",");
		stbr.append("\"time\":").append(this.time);
		stbr.append("}");

		return stbr.toString();
	}
	
}
