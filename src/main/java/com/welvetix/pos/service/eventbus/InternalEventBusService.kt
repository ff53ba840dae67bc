/*
 * Implements the event bus with a bounded in-memory queue and a fixed thread pool. Each fire
 * enqueues the event and submits one drain task, and pool threads pull events and call every
 * function subscribed to the event's exact runtime class. Subscriptions are kept in a concurrent map
 * from event class to a copy-on-write set. Subscribe and unsubscribe derive that class from the
 * function's first parameter type.
 */
package com.welvetix.pos.service.eventbus

import com.welvetix.pos.exception.ZoopException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KVisibility

internal class InternalEventBusService(
  numberOfWorkers: Int = 1,
  maxPendingEvent: Int = 2048) : EventBusService {

  private val workers = Executors.newFixedThreadPool(numberOfWorkers, CPUAffinityThreadFactory())
  /**
   * Bounded by maxPendingEvent, so when the queue is full the offer in fire returns false and that
   * event is not queued.
   */
  private val eventQueue = LinkedBlockingQueue<Any>(maxPendingEvent)
  /**
   * Keys are event classes. getSubscribers inserts an empty set for any class it is asked about,
   * including during dispatch.
   */
  private val subscribersMap = ConcurrentHashMap<KClass<*>, CopyOnWriteArraySet<KFunction<Unit>>>()


  /**
   * How many subscribers registered to target service
   */
  val numberOfSubscribers
    get() = subscribersMap.values.sumBy(CopyOnWriteArraySet<KFunction<Unit>>::size)

  /**
   * Returns events that has active subscribers
   */
  val watchedEvents: Iterable<KClass<*>>
    get() = subscribersMap.filterNot { it.value.isEmpty() }.map(Map.Entry<KClass<*>, CopyOnWriteArraySet<KFunction<Unit>>>::key)


  /**
   * Drains the event queue, calling every subscriber registered
   * for the class of each event
   */
  private fun work() {
    // One task is submitted per fired event, but each task drains until the queue is empty, so
    // later tasks may find nothing left to process.
    while (eventQueue.isNotEmpty()) {
      val event = eventQueue.take()
      // Lookup uses the exact runtime class, so a subscriber declared for a supertype of the event
      // is not called.
      val targetClass = event::class
      val subscribers = getSubscribers(targetClass)
      subscribers.forEach {
        try {
          it.call(event)
        } catch (ex: Throwable) {
          ex.printStackTrace()
        }
      }
    }
  }

  override fun fire(event: Any) {
    eventQueue.offer(event)
    scheduleWork()
  }

  private fun scheduleWork() {
    // Runs a drain on a pool thread, so subscribers are called asynchronously from the thread that
    // fired the event.
    workers.execute(this::work)
  }

  override fun subscribe(subject: KFunction<Unit>) {
    // Only PUBLIC functions are accepted; any other visibility throws ZoopException before
    // anything is registered.
    if (!AVAILABLE_VISIBILITIES.contains(subject.visibility))
      throw ZoopException("event subscribers must have such [${AVAILABLE_VISIBILITIES.joinToString(", ")}] visibility")

    // The first parameter's type picks the event, e.g. a handler taking a SaleEvent parameter is
    // keyed under SaleEvent::class.
    val targetEvent = getEventTargetClass(subject)
    val subscribers = getSubscribers(targetEvent)
    subscribers += subject
  }

  override fun unsubscribe(subject: KFunction<Unit>) {
    val targetEvent = getEventTargetClass(subject)
    val subscribers = getSubscribers(targetEvent)
    subscribers -= subject

    if (subscribers.isEmpty())
      // Drops the empty set so watchedEvents and the map no longer carry the class.
      subscribersMap -= targetEvent
  }

  /**
   * Throws NoSuchElementException for a function with no parameters, and the cast fails if the
   * classifier is not a class.
   */
  private fun getEventTargetClass(subject: KFunction<Unit>) = (subject.parameters.first().type.classifier as KClass<*>)

  private fun getSubscribers(targetEvent: KClass<*>): MutableSet<KFunction<Unit>> {
    if (!subscribersMap.containsKey(targetEvent))
      subscribersMap.putIfAbsent(targetEvent, CopyOnWriteArraySet<KFunction<Unit>>())

    return subscribersMap[targetEvent]!!
  }

  companion object {

    /**
     * Visibilities accepted for event subscribers
     */
    private val AVAILABLE_VISIBILITIES = arrayListOf(KVisibility.PUBLIC)
  }

  /**
   * Creates max priority worker threads named after a CPU index
   */
  private class CPUAffinityThreadFactory : ThreadFactory {

    private val availableProcessors = Runtime.getRuntime().availableProcessors()
    /**
     * With 4 processors this is [4, 3, 2, 1].
     */
    private val cpus = (1..availableProcessors).reversed().toList()
    private var nextCpuIndex = 0

    private val nextCpu: Int
      get() {
        // The index cycles 0, 1, 2, 3, 0, so successive threads get CPU labels 4, 3, 2, 1, 4.
        val nextIndex = nextCpuIndex++
        nextCpuIndex %= availableProcessors
        return cpus[nextIndex]
      }

    override fun newThread(r: Runnable?): Thread {
      return Thread(r).also {
        val cpu = nextCpu
        it.name = "EventBus Worker #$cpu"
        it.priority = Thread.MAX_PRIORITY
        // Exceptions escaping a task are printed instead of using the default handler.
        it.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler(this::handleUncaughtException)
        setCPUAffinity(it, cpu)
      }
    }

    private fun handleUncaughtException(thread: Thread, exception: Throwable) {
      exception.printStackTrace()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun setCPUAffinity(target: Thread, cpu: Int) {
    }
  }
}
