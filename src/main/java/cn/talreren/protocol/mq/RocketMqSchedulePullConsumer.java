/*
 * Pulls messages from RocketMQ queues on a timer. initInternal builds the pull client, subscribe
 * records one handler and tag expression per topic and registers the topic, and startInternal
 * installs a queue listener before starting the client. Whenever queue assignment changes, the
 * listener calls putTask, which keeps one self-rescheduling MqPullTaskImpl per assigned queue in
 * taskTable. Each task reads the queue's offset, pulls a batch, hands it to the topic's handler
 * and commits the offset, sending failed messages back for retry. Tasks stop through a cancelled
 * flag, set by putTask, unsubscribe and stopInternal, rather than by cancelling their futures.
 */
package cn.talreren.protocol.mq;

import cn.talreren.box.BoxExecutorServiceFactory;
import cn.talreren.common.LifecycleState;
import cn.talreren.exception.LOException;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.MessageQueueListener;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMqSchedulePullConsumer extends RocketMqConsumer {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Holds one pull task per assigned queue; putTask, unsubscribe and stopInternal flag a task
	 * cancelled when they drop its entry.
	 */
	private ConcurrentHashMap<MessageQueue, MqPullTaskImpl> taskTable = new ConcurrentHashMap<MessageQueue, MqPullTaskImpl>();
	/**
	 * Keyed by topic, so a second subscribe to the same topic replaces its expression and handler;
	 * tasks look this up on every run, so the change applies from the next pull.
	 */
	private ConcurrentHashMap<String, SubScribe> subScribeMap = new ConcurrentHashMap<String, SubScribe>();
	private DefaultMQPullConsumer defaultMQPullConsumer;

	/**
	 * Wait in milliseconds between pulls after a successful consume; initInternal replaces these
	 * defaults with configured values.
	 */
	private long pullDelay = 30 * 1000;
	/**
	 * Used after any throwable during a pull, and kept until a later CONSUME_SUCCESS resets the
	 * task to pullDelay.
	 */
	private long pullExceptionDelay = 50 * 1000;
	private long pullTimeout = 100 * 1000;
	/**
	 * Most messages asked for per pull; handleMsg splits the result only when it holds more than
	 * consumeMessageBatchMaxSize.
	 */
	private int pullBatchSize = 1;
	private int consumeMessageBatchMaxSize;

	class MqPullTaskImpl implements Runnable {
		private final RocketMqSchedulePullConsumer consumer;
		private final MessageQueue messageQueue;
		private volatile boolean cancelled = false;
		/**
		 * Per-task wait before the next run; starts at pullDelay and changes only on the exception
		 * path and in the CONSUME_SUCCESS case.
		 */
		private long delay;

		public MqPullTaskImpl(RocketMqSchedulePullConsumer consumer, MessageQueue messageQueue) {
			this.consumer = consumer;
			this.messageQueue = messageQueue;
			this.delay = this.consumer.pullDelay;
		}

		/**
		 * Runs one pull cycle for this queue and then schedules itself again after delay, forming
		 * a chain on the executor; the chain ends when the task is cancelled or the topic has no
		 * subscription, since neither path reschedules.
		 */
		@Override
		public void run() {
			String topic = this.messageQueue.getTopic();

			if (!this.isCancelled()) {
				SubScribe subScribe = this.consumer.subScribeMap.get(topic);

				if (subScribe != null) {
					try {
						if (this.isCancelled()) {
							return;
						}
						long offset = this.consumer.defaultMQPullConsumer.fetchConsumeOffset(this.messageQueue, false);

						// A negative offset means none is known yet for this queue, so pulling
						// starts at offset 0.
						if (offset < 0) {
							offset = 0;
						}

						PullResult pullResult = this.consumer.defaultMQPullConsumer.pull(this.messageQueue, subScribe.getSubExpression(), offset,
								pullBatchSize, pullTimeout);

						// Only FOUND and NO_MATCHED_MSG move the offset; other statuses such as
						// NO_NEW_MSG leave offset and delay unchanged, so the same offset is tried
						// after the current delay.
						switch (pullResult.getPullStatus()) {
						case FOUND:
							// 执行消费方法
							handleMsg(subScribe, pullResult);
							break;
						case NO_MATCHED_MSG:
							// 队列中的消息都不匹配订阅的 tag: 越过这些消息
							this.consumer.defaultMQPullConsumer.updateConsumeOffset(this.messageQueue, pullResult.getNextBeginOffset());
							break;
						default:
							break;
						}
					} catch (Throwable e) {
						this.delay = this.consumer.pullExceptionDelay;
						logger.error("doPullTask Exception", e);
					}

					if (!this.isCancelled()) {
						RocketMqSchedulePullConsumer.this.schedule(this, this.delay, TimeUnit.MILLISECONDS);
					} else {
						logger.warn("The Pull Task is cancelled after doPullTask, {}", messageQueue);
					}
				} else {
					logger.warn("Pull Task Callback not exist , {}", topic);
				}
			} else {
				logger.warn("The Pull Task is cancelled, {}", messageQueue);
			}
		}

		/**
		 * 消息消费
		 * 
		 *
		 * @param subScribe
		 * @param pullResult
		 * @throws MQClientException
		 */
		private void handleMsg(SubScribe subScribe, PullResult pullResult) throws MQClientException {
			MqMsgConsumer<MessageExt> msgConsumer = subScribe.getMqMsgConsumer();
			List<MessageExt> msgs = pullResult.getMsgFoundList();
			ConsumeConcurrentlyStatus status = null;

			// Example with 5 messages, batch max 2 and nextBeginOffset 105: batches of 2, 2 and 1
			// commit 105-5+2=102, then 104, then 105, each pointing just past the messages
			// consumed so far.
			if (msgs.size() > consumeMessageBatchMaxSize) {
				// 如果消息个数大于指定的批量消息的最大值则拆分消息,这时消息消费进度无法连续
				for (int total = 0; total < msgs.size();) {
					List<MessageExt> msgThis = new ArrayList<MessageExt>(consumeMessageBatchMaxSize);
					for (int i = 0; i < consumeMessageBatchMaxSize; i++, total++) {
						if (total < msgs.size()) {
							msgThis.add(msgs.get(total));
						} else {
							break;
						}
					}

					status = msgConsumer.consumeMsg(msgThis);
					boolean handleResult = handleStatus(msgThis, status,
							pullResult.getNextBeginOffset() - msgs.size() + total);
					// A failed batch stops the rest; offsets already committed for earlier batches
					// stay, so the next pull resumes at the first batch not yet handled.
					if (!handleResult) {
						return;
					}
				}
			} else {
				// 消费消息
				status = msgConsumer.consumeMsg(pullResult.getMsgFoundList());
				// 处理消息消费状态
				handleStatus(msgs, status, pullResult.getNextBeginOffset());
			}
		}

		/**
		 * 处理消息消费状态
		 * 
		 *
		 * @param msgs
		 * @param status
		 * @param nextBeginOffset
		 */
		private boolean handleStatus(List<MessageExt> msgs, ConsumeConcurrentlyStatus status, long nextBeginOffset)
				throws MQClientException {
			// Returns true only when the offset was committed; handleMsg uses false to stop
			// consuming further split batches.
			boolean handleResult = false;

			// 如果处理失败, 发回服务器，进入重试消息队列
			switch (status) {
			case CONSUME_SUCCESS:
				this.consumer.defaultMQPullConsumer.updateConsumeOffset(this.messageQueue, nextBeginOffset);
				this.delay = this.consumer.pullDelay;
				handleResult = true;
				break;
			// Each message is sent back to the broker for redelivery and the offset is then
			// committed so this queue moves on; delay is not reset here. If any send-back throws,
			// the offset stays put and the whole batch is pulled again on a later run.
			case RECONSUME_LATER:
				try {
					for (int i = 0; i < msgs.size(); i++) {
						this.consumer.sendMessageBack(msgs.get(i));
					}
					// 记住，消息需要重复消费时，一定要提交下提交位移,否则可能无法消费服务端重复消费消息
					this.consumer.defaultMQPullConsumer.updateConsumeOffset(this.messageQueue, nextBeginOffset);

					handleResult = true;
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					handleResult = false;
				}
				break;
			default:
				handleResult = false;
				break;
			}
			return handleResult;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

		public RocketMqSchedulePullConsumer getConsumer() {
			return consumer;
		}

		public MessageQueue getMessageQueue() {
			return messageQueue;
		}
	}

	/**
	 * 队列分配变化时由监听回调，取消已移除队列的拉取任务，并为新分到的队列启动拉取任务
	 */
	public void putTask(String topic, Set<MessageQueue> mqNewSet) {

		// 将新的队列求出老队列需要剔除的：老队列在mqNewSet集合里没有出现的
		Iterator<Map.Entry<MessageQueue, MqPullTaskImpl>> it = this.taskTable.entrySet().iterator();
		// Removes tasks of this topic whose queue is no longer assigned; because no future is
		// kept, setting cancelled is what makes an already scheduled run exit without
		// rescheduling.
		while (it.hasNext()) {
			Map.Entry<MessageQueue, MqPullTaskImpl> next = it.next();
			if (next.getKey().getTopic().equals(topic)) {
				if (!mqNewSet.contains(next.getKey())) {
					// 老的队列拉取任务取消
					next.getValue().setCancelled(true);
					it.remove();
				}
			}
		}

		// 添加新分到的队列
		for (MessageQueue mq : mqNewSet) {
			// Queues that already have a task keep it, so repeated listener calls with the same
			// set start nothing new; a new task's first run has delay 0.
			if (!this.taskTable.containsKey(mq)) {
				MqPullTaskImpl command = new MqPullTaskImpl(this, mq);
				try {
					schedule(command, 0, TimeUnit.MILLISECONDS);
				} catch (Exception e) {

				}
				this.taskTable.put(mq, command);
			}
		}
	}

	/**
	 * Looks up the executor by a fixed name on each call and schedules a single run; callers here
	 * do not keep the returned future.
	 */
	private ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
		return BoxExecutorServiceFactory.getInstance("box.executor.rocketmq").schedule(command, delay, unit);
	}

	/**
	 * 重新发送消息
	 *
	 * @param mqMsg
	 * @throws LOException
	 */
	@Override
	public void sendMessageBack(MessageExt mqMsg) throws LOException {
		try {
			// Delay level 0 leaves the retry delay to the broker; any error is wrapped in
			// LOException, which handleStatus catches to skip the offset commit.
			defaultMQPullConsumer.sendMessageBack(mqMsg, 0);
		} catch (Exception e) {
			throw new LOException(e);
		}
	}

	/**
	 * Flags and drops this topic's tasks and removes the topic from the rebalance subscriptions;
	 * when the component is started, an immediate rebalance applies the change.
	 */
	@Override
	public void unsubscribe(String topic) {

		// 取消该topic下所有队列的拉取任务
		Iterator<Map.Entry<MessageQueue, MqPullTaskImpl>> it = this.taskTable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<MessageQueue, MqPullTaskImpl> next = it.next();
			if (next.getKey().getTopic().equals(topic)) {
				// 老的队列拉取任务取消
				next.getValue().setCancelled(true);
				it.remove();
			}
		}

		// 删除缓存
		defaultMQPullConsumer.getDefaultMQPullConsumerImpl().getRebalanceImpl().getSubscriptionInner().remove(topic);

		// 动态生效
		if (LifecycleState.STARTED.equals(getState())) {
			defaultMQPullConsumer.getDefaultMQPullConsumerImpl().doRebalance();
		}
	}

	public DefaultMQPullConsumer getAliMqPullConsumer() {
		return defaultMQPullConsumer;
	}

	public void setAliMqPullConsumer(DefaultMQPullConsumer aliMqPullConsumer) {
		this.defaultMQPullConsumer = aliMqPullConsumer;
	}

	@Override
	protected void initInternal() throws LOException {
		
		// The configured gear name becomes the consumer group and getGroup() the instance name;
		// subscribe registers topics on this client, so it needs this to have run first.
		defaultMQPullConsumer = new DefaultMQPullConsumerExt(mqConfigAttrs.getGearName());
		defaultMQPullConsumer.setInstanceName(getGroup());
		defaultMQPullConsumer.setClientCallbackExecutorThreads(mqConfigAttrs.getClientCallbackExecutorThreads());
		defaultMQPullConsumer.setHeartbeatBrokerInterval(mqConfigAttrs.getHeartbeatBrokerInterval());
		defaultMQPullConsumer.setPersistConsumerOffsetInterval(mqConfigAttrs.getPersistConsumerOffsetInterval());
		defaultMQPullConsumer.setConsumerPullTimeoutMillis(mqConfigAttrs.getConsumerPullTimeoutMillis());
		defaultMQPullConsumer.setPollNameServerInteval(mqConfigAttrs.getPollNameServerInteval());
		defaultMQPullConsumer.setBrokerSuspendMaxTimeMillis(mqConfigAttrs.getBrokerSuspendMaxTimeMillis());
		defaultMQPullConsumer.setMessageModel(getMessageModel());
		
		// These values are in milliseconds, as passed to schedule and pull.
		this.pullDelay = mqConfigAttrs.getPullDelay();
		this.pullExceptionDelay = mqConfigAttrs.getPullExceptionDelay();
		this.pullTimeout = mqConfigAttrs.getPullTimeout();
		this.pullBatchSize = mqConfigAttrs.getPullBatchSize();
		this.consumeMessageBatchMaxSize = mqConfigAttrs.getConsumeMessageBatchMaxSize();
	}

	public RocketMqSchedulePullConsumer(MqConfigHelper.MqConfigAttrs mqConfigAttrs) {
		super(mqConfigAttrs);
	}

	/**
	 * The listener is set before start so queue assignments from the client's rebalancing already
	 * reach putTask.
	 */
	@Override
	protected void startInternal() throws LOException {
		try {
			logger.info("{} starting...", getClass().getName());
			final MessageModel messageModel = mqConfigAttrs.getMessageModel();
			MessageQueueListener listener = new MessageQueueListener() {
				@Override
				public void messageQueueChanged(String topic, Set<MessageQueue> mqAll, Set<MessageQueue> mqDivided) {
					// Broadcasting gives this client every queue of the topic; clustering gives
					// only the share rebalance assigned to it.
					switch (messageModel) {
					case BROADCASTING:
						RocketMqSchedulePullConsumer.this.putTask(topic, mqAll);
						break;
					case CLUSTERING:
						RocketMqSchedulePullConsumer.this.putTask(topic, mqDivided);
						break;
					default:
						break;
					}
				}
			};

			defaultMQPullConsumer.setMessageQueueListener(listener);
			defaultMQPullConsumer.start();
			logger.info("{} started...", getClass().getName());
		} catch (Exception e) {
			throw new LOException(e);
		}
	}

	public void subscribe(String topic, String subExpression, MqMsgConsumer<MessageExt> mqMsgConsumer)
			throws LOException {
		// Blank expressions are rejected because the expression is passed to every pull as the
		// subscription filter.
		if (subExpression == null || "".equals(subExpression.trim())) {
			throw new LOException("subExpression is null");
		}

		String key = topic;
		SubScribe subScribe = subScribeMap.get(key);
		if (subScribe == null) {
			subScribe = new SubScribe();
			subScribe.setTopic(topic);
			subScribe.setGroup(mqConfigAttrs.getGearName());
			subScribe.setSubExpression(subExpression);
			subScribe.setMqMsgConsumer(mqMsgConsumer);
			subScribeMap.put(key, subScribe);
		} else {
			subScribe.setGroup(mqConfigAttrs.getGearName());
			subScribe.setSubExpression(subExpression);
			subScribe.setMqMsgConsumer(mqMsgConsumer);
			subScribeMap.put(key, subScribe);
		}

		// Passes no per-topic listener; queue changes for the topic reach the listener installed
		// by startInternal.
		try {
			// 注册队列监听
			defaultMQPullConsumer.registerMessageQueueListener(topic, null);
		} catch (Exception e) {
			throw new LOException(e);
		}
	}

	@Override
	protected void stopInternal() throws LOException {
		// Flags every task before shutting the client down so runs that finish afterwards do not
		// reschedule; both maps are then cleared and set to null.
		if (defaultMQPullConsumer != null) {
			logger.info("{} shutdowning...", getClass().getName());

			Collection<MqPullTaskImpl> values = this.taskTable.values();

			for (MqPullTaskImpl mqPullTaskImpl : values) {
				mqPullTaskImpl.setCancelled(true);
			}

			defaultMQPullConsumer.shutdown();
			
			this.taskTable.clear();
			this.taskTable = null;
			this.subScribeMap.clear();
			this.subScribeMap = null;
			logger.info("{} shutdowned...", getClass().getName());
		}

	}

	/**
	 * Has no work of its own; task cancellation and client shutdown happen in stopInternal.
	 */
	@Override
	protected void destroyInternal() throws LOException {
		
	}

}
