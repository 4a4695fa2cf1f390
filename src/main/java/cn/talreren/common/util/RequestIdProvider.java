/*
 * Builds request IDs from the current box name and a process-wide sequence number. The shared
 * LoopAtomicSequence hands out 1, 2, up to 9999999999999999 and then 1 again.
 */
package cn.talreren.common.util;

import cn.talreren.box.BoxFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 请求ID生成器
 * 
 * 格式："_B" + 盒名称 + "_R" + 16位循环序列（不足前位补零）
 *
 */

public class RequestIdProvider {
	
	// Box名称的前缀
	private static final String KEY_BOX = "_B";
	// 请求序列的前缀
	private static final String KEY_REQUEST = "_R";
	
	private static LoopAtomicSequence loopAtomicSequence = new LoopAtomicSequence();
	
	/**
	 * 获取当前请求ID
	 * 
	 * @return 日志的请求ID
	 */
	public static String get() {
		
		// A box must be available from BoxFactory at call time; for box "demo" and sequence 7 the
		// ID is "_Bdemo_R0000000000000007".
		String boxName = BoxFactory.getBox().getName();
		StringBuilder builder = new StringBuilder();
		builder.append(KEY_BOX).append(boxName);
		
		String requestId = loopAtomicSequence.getSequence();
		builder.append(KEY_REQUEST).append(requestId);
		
		return builder.toString();
	}
	
	private static class LoopAtomicSequence {
		
		private AtomicLong seq = new AtomicLong(1);
		private static final long MAX_LONG_SEQ = 9999999999999999L;
		private static final int LENGTH = 16;
		private static final String FORMAT = "%016d";
		
		/**
		 * 获取递增序列.从 0000000000000001 增加到 9999999999999999 后重置为 0000000000000001
		 * 
		 * @return 返回循环使用的Sequence
		 */
		public final String getSequence() {
			// %016d pads to 16 digits, and the maximum has exactly 16 digits, so every result is
			// 16 characters long.
			return String.format(FORMAT, loopGetAndIncrement());
		}
		
		public final long loopGetAndIncrement() {
			long current;
			long next;
			for (;;) {
				current = seq.get();
				next = current + 1;
				// This is checked before the normal increment: when seq holds the maximum, one
				// caller swaps it back to 1 and returns the maximum, so the counter never passes
				// it.
				if (seq.compareAndSet(MAX_LONG_SEQ, 1)) {
					return MAX_LONG_SEQ;
				}
				if (seq.compareAndSet(current, next)) {
					return current;
				}
			}
		}
	}
}
