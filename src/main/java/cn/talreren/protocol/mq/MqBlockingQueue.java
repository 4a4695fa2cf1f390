/*
 * Delegates every BlockingQueue operation to a LinkedBlockingQueue. The only difference is
 * offer(E), which waits like put instead of returning false when the queue is full. The
 * no-argument constructor bounds the queue at Integer.MAX_VALUE; the other two take an explicit
 * capacity or copy an initial collection.
 */
package cn.talreren.protocol.mq;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装BlockingQueue，日志输出异常部分
 */
public class MqBlockingQueue<E> implements BlockingQueue<E>  {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Each constructor sets this backing queue once, and all elements live in it.
	 */
	private BlockingQueue<E> queue;
	
	public MqBlockingQueue() {
		super();
		queue = new LinkedBlockingQueue<E>(Integer.MAX_VALUE);
	}

	/**
	 * Capacity must be positive, since LinkedBlockingQueue rejects zero or negative values.
	 */
	public MqBlockingQueue(int capacity) {
		super();
		queue = new LinkedBlockingQueue<E>(capacity);
	}
	
	/**
	 * Copies c into a queue with Integer.MAX_VALUE capacity; a null element in c raises
	 * NullPointerException.
	 */
	public MqBlockingQueue(Collection<? extends E> c) {
		super();
		queue = new LinkedBlockingQueue<E>(c);
	}

	public E element() {
		return queue.element();
	}

	public E peek() {
		return queue.peek();
	}

	public E poll() {
		return queue.poll();
	}

	public E remove() {
		return queue.remove();
	}

	public boolean addAll(Collection<? extends E> collection) {
		return queue.addAll(collection);
	}

	public void clear() {
		queue.clear();
	}

	public boolean containsAll(Collection<?> collection) {
		return queue.containsAll(collection);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public Iterator<E> iterator() {
		return queue.iterator();
	}

	public boolean removeAll(Collection<?> collection) {
		return queue.removeAll(collection);
	}

	public boolean retainAll(Collection<?> collection) {
		return queue.retainAll(collection);
	}

	public int size() {
		return queue.size();
	}

	public Object[] toArray() {
		return queue.toArray();
	}

	public <T> T[] toArray(T[] array) {
		return queue.toArray(array);
	}

	/**
	 * add still throws IllegalStateException when the queue is full, unlike the waiting offer
	 * below.
	 */
	public boolean add(E object) {
		return queue.add(object);
	}

	// Blocks until space is available; an interrupt is logged, kept on the thread and reported as false
	public boolean offer(E object) {
		// Callers that use offer to test for a full queue will wait here instead of getting false
		// back.
		try {
			queue.put(object);
			return true;
		} catch (InterruptedException e) {
			logger.error(e.getMessage(),e);
			Thread.currentThread().interrupt();
		}
		return false;
	}

	public void put(E object) throws InterruptedException {
		queue.put(object);
	}

	/**
	 * The timed offer and poll keep LinkedBlockingQueue behaviour and return false or null once
	 * the timeout passes.
	 */
	public boolean offer(E object, long timeout, TimeUnit unit)
			throws InterruptedException {
		return queue.offer(object, timeout, unit);
	}

	public E take() throws InterruptedException {
		return queue.take();
	}

	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		return queue.poll(timeout, unit);
	}

	public int remainingCapacity() {
		return queue.remainingCapacity();
	}

	public boolean remove(Object object) {
		return queue.remove(object);
	}

	public boolean contains(Object object) {
		return queue.contains(object);
	}

	/**
	 * drainTo moves elements out in FIFO order and returns how many were transferred.
	 */
	public int drainTo(Collection<? super E> collection) {
		return queue.drainTo(collection);
	}

	public int drainTo(Collection<? super E> collection, int maxElements) {
		return queue.drainTo(collection, maxElements);
	}

}
