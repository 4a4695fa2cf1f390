/*
 * Holds the settings for one named box executor: thread count, queue capacity, whether scheduling
 * is on, the rejection policy name, and whether tasks are refused while a gear is unavailable.
 * fromMap builds an instance from string pairs, overriding a default only for keys present in the
 * map. defaultSettings renders the defaults as a one-line summary. The other setters are private,
 * so after fromMap only the rejection policy and the reject-on-unavailable flag can change.
 */
package cn.talreren.box;

import java.util.Map;

/**
 * DefaultBox执行器配置文件。
 */
public class BoxExecutorServiceConfig {

	/**
	 * KEY_THREADS
	 */
	private static final String KEY_THREADS = "threads";

	/**
	 * KEY_QUEUE_SIZE
	 */
	private static final String KEY_QUEUE_SIZE = "queueSize";

	/**
	 * KEY_SCHEDULED
	 */
	private static final String KEY_SCHEDULED = "scheduled";

	/**
	 * KEY_REJECTED_EXECUTION_HANDLER
	 */
	private static final String KEY_REJECTED_EXECUTION_HANDLER = "rejectedExecutionHandler";
	/**
	 * KEY_REJECT_ON_NOT_AVAILABLE
	 */
	private static final String KEY_REJECT_ON_NOT_AVAILABLE = "rejectOnNotAvailable";

	/**
	 * These names match the simple class names of ThreadPoolExecutor's built-in rejection
	 * handlers; the handler field stores such a name as plain text.
	 */
	public static final String POLICY_ABORT = "AbortPolicy";
	public static final String POLICY_CALLER_RUNS = "CallerRunsPolicy";
	public static final String POLICY_DISCARD_OLDEST = "DiscardOldestPolicy";
	public static final String POLICY_DISCARD = "DiscardPolicy";

	/**
	 * DEFAULT_EXECUTOR_THREADS
	 */
	private static final int DEFAULT_EXECUTOR_THREADS = 10;

	/**
	 * DEFAULT_EXECUTOR_QUEUE_SIZE
	 */
	private static final int DEFAULT_EXECUTOR_QUEUE_SIZE = 1024;
	/**
	 * DEFAULT_EXECUTOR_SCHEDULED
	 */
	private static final boolean DEFAULT_EXECUTOR_SCHEDULED = true;
	/**
	 * DEFAULT_REJECTED_EXECUTION_HANDLER
	 */
	private static final String DEFAULT_REJECTED_EXECUTION_HANDLER = POLICY_ABORT;

	/**
	 * DEFAULT_REJECT_ON_NOT_AVAILABLE
	 */
	private static final boolean DEFAULT_REJECT_ON_NOT_AVAILABLE = true;

	private String name;

	/**
	 * 核心线程数 默认：10
	 */
	private int threads = DEFAULT_EXECUTOR_THREADS;

	/**
	 * Run {@code queueSize} 队列容量 默认：1024
	 */
	private int queueSize = DEFAULT_EXECUTOR_QUEUE_SIZE;

	/**
	 * scheduled
	 * 是否启用任务调度 默认：true
	 */
	private boolean scheduled = DEFAULT_EXECUTOR_SCHEDULED;

	/**
	 * rejectedExecutionHandler
	 * <p>
	 * 拒绝执行处理器，默认AbortPolicy：<br>
	 *
	 */
	private String rejectedExecutionHandler = DEFAULT_REJECTED_EXECUTION_HANDLER;
	/**
	 * rejectOnNotAvailable
	 * Gear被停止或正在停止时，是否拒绝执行新任务。<br>
	 * 默认：true<br>
	 */
	private boolean rejectOnNotAvailable = DEFAULT_REJECT_ON_NOT_AVAILABLE;

	/**
	 * Every setting starts at its default until fromMap or a public setter changes it.
	 */
	public BoxExecutorServiceConfig(String name) {
		this.name = name;
	}

	/**
	 * A null value counts as absent, but an empty or non-numeric threads or queueSize value throws
	 * NumberFormatException. Booleans follow Boolean.valueOf, so scheduled=no gives false.
	 * Example: {threads=4} yields 4 threads, queue 1024, scheduled true, AbortPolicy and
	 * rejectOnNotAvailable true.
	 */
	static BoxExecutorServiceConfig fromMap(String name, Map<String, String> map) {
		BoxExecutorServiceConfig executorConfig = new BoxExecutorServiceConfig(name);

		String value = map.get(KEY_THREADS);
		if (value != null) {
			executorConfig.setThreads(Integer.valueOf(value));
		}

		value = map.get(KEY_QUEUE_SIZE);
		if (value != null) {
			executorConfig.setQueueSize(Integer.valueOf(value));
		}

		value = map.get(KEY_SCHEDULED);
		if (value != null) {
			executorConfig.setScheduled(Boolean.valueOf(value));
		}

		value = map.get(KEY_REJECTED_EXECUTION_HANDLER);
		if (value != null) {
			// The name is stored as given, without comparison to the POLICY constants.
			executorConfig.setRejectedExecutionHandler(value);
		}

		value = map.get(KEY_REJECT_ON_NOT_AVAILABLE);
		if (value != null) {
			executorConfig.setRejectOnNotAvailable(Boolean.valueOf(value));
		}

		return executorConfig;
	}

	/**
	 * Built from the constants rather than an instance, giving "threads: 10; queueSize: 1024;
	 * scheduled: true; rejectedExecutionHandler: AbortPolicy; rejectOnNotAvailable: true."
	 */
	static String defaultSettings() {
		StringBuilder builder = new StringBuilder();
		builder.append("threads: ").append(String.valueOf(DEFAULT_EXECUTOR_THREADS)).append("; ").append("queueSize: ")
				.append(String.valueOf(DEFAULT_EXECUTOR_QUEUE_SIZE)).append("; ").append("scheduled: ")
				.append(String.valueOf(DEFAULT_EXECUTOR_SCHEDULED)).append("; ").append("rejectedExecutionHandler: ")
				.append(String.valueOf(DEFAULT_REJECTED_EXECUTION_HANDLER)).append("; ").append("rejectOnNotAvailable: ")
				.append(String.valueOf(DEFAULT_REJECT_ON_NOT_AVAILABLE)).append(".");

		return builder.toString();
	}

	public String getName() {
		return name;
	}

	public int getThreads() {
		return threads;
	}

	private void setThreads(int threads) {
		this.threads = threads;
	}

	public int getQueueSize() {
		return queueSize;
	}

	private void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	private void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public String getRejectedExecutionHandler() {
		return rejectedExecutionHandler;
	}

	public void setRejectedExecutionHandler(String rejectedExecutionHandler) {
		this.rejectedExecutionHandler = rejectedExecutionHandler;
	}

	/**
	 * BoxExecutorService reads this on every submission, so a change through the public setter
	 * affects later checks of any wrapper holding this instance.
	 */
	public boolean isRejectOnNotAvailable() {
		return rejectOnNotAvailable;
	}

	public void setRejectOnNotAvailable(boolean rejectOnNotAvailable) {
		this.rejectOnNotAvailable = rejectOnNotAvailable;
	}

	@Override
	public String toString() {
		return "BoxExecutorServiceConfig [name=" + name + ", threads=" + threads
				+ ", queueSize=" + queueSize + ", scheduled=" + scheduled
				+ ", rejectedExecutionHandler=" + rejectedExecutionHandler + ", rejectOnNotAvailable="
				+ rejectOnNotAvailable + "]";
	}

}
