/*
 * Runs log instructions on a single background thread. getInstance lazily builds the one executor
 * under a class lock and starts that thread. put appends to a shared concurrent queue and wakes
 * the thread through LOCK. The thread drains the queue, calling run on each instruction in FIFO
 * order, and then waits on LOCK while the queue stays empty.
 */
package cn.elnorix.runtime.log.aspect.instruction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogInstructionExecutor {

	/**
	 * The field is volatile so that the double-checked creation in getInstance publishes a fully
	 * built executor to other threads.
	 */
	private static volatile LogInstructionExecutor INSTANCE = null;

	private ThreadLocal<Queue<LogInstruction>> queueHolder = new ThreadLocal<Queue<LogInstruction>>();

	private Queue<LogInstruction> queue = new ConcurrentLinkedQueue<LogInstruction>();
	
	private static Object LOCK = new Object();
	
	private boolean isWaitForJobs = false;

	public static LogInstructionExecutor getInstance() {
		if(INSTANCE == null){
			synchronized (LogInstructionExecutor.class) {
				if (INSTANCE == null) {
					INSTANCE = new LogInstructionExecutor();
					// The worker is started inside the lock, so only the first caller to create
					// the instance starts it.
					INSTANCE.logSchedule();
				}
			} 
		}
		return INSTANCE;
	}

	public void put(LogInstruction instruction){
		queue.add(instruction);
		this.kickThread();
	}

	/**
	 * 获取当前任务队列
	 * 
	 * @return
	 */
	private Queue<LogInstruction> getQueue() {
		queue = queueHolder.get();
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<LogInstruction>();
			queueHolder.set(queue);
		}
		return queue;
	}

	/**
	 * 清空
	 */
	public void clear() {
		Queue<LogInstruction> queue = queueHolder.get();
		if (queue != null) {
			queue.clear();
		}
	}
	
	/**
	 * 唤醒线程
	 */
	private void kickThread() {
		synchronized (LOCK) {
			LOCK.notifyAll();
		}	
	}
	
	
	/**
	 * 执行当前堆栈里的所有命令
	 * 
	 * @throws Exception
	 */
	public void execute() throws Exception {
		LogInstruction instruction = null;
		// If run throws, this loop stops and the remaining instructions stay queued; the worker's
		// outer loop then calls execute again while the queue is non-empty.
		while ((instruction = queue.poll()) != null) {
			instruction.run();
		}
	}
	
	private void logSchedule() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					synchronized (LOCK) {
						while (!queue.isEmpty()) {
							try {
								execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(queue.isEmpty()){
							isWaitForJobs = true;
						}else{
							isWaitForJobs = false;
						}
					}
					if(isWaitForJobs){
						synchronized (LOCK) {
							try {
								// Emptiness is rechecked under LOCK, and notifyAll in put also
								// needs LOCK. An instruction added after the drain is therefore
								// either seen here or followed by a notify once the wait has
								// begun.
								if (queue.isEmpty()) LOCK.wait();
							} catch (InterruptedException e) {}
						}
					}
				}
			}
		}).start();
	}

}
