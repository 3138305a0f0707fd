package com.quavenor.collector.input

import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import com.quavenor.util.io.SumoIOUtils
import com.quavenor.util.log.Logging
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.TimeUnit
import collection.mutable
import java.util.concurrent.atomic.AtomicReference

/**
 * Mirror InputStream implementation which has gobbler thread which keeps absorb coming data. Callers
 * read from this stream while the data is buffered as byte arrays in a queue.
 * Buffer capacity is specified by maxBytes
 *
 * @param in source inputstream
 * @param maxBytes buffer capacity in terms of bytes
 *
 */
class BoundedBufferInputStream(val in: InputStream, val maxBytes: Int) extends InputStream with Logging {
  /**used to differentiate end of stream or just the buffer is empty*/
  private val endReached = new AtomicBoolean(false)
  /**bytes cache which does not copy bytes all the way*/
  private val boundedBuffer = new BoundedByteBuffer(maxBytes)

  private var currentBuffer: Array[Byte] = null
  private var currentIndex = 0
  private var closed = false

  private val thread = new GobblerThread
  // A daemon thread blocked in in.read does not keep the JVM alive.
  thread.setDaemon(true)
  thread.start()
  /**
   * Read a single byte from the stream. If bytes are not immediately available,
   * blocks until the gobbler thread has buffered more data or the input has ended.
   */
  override def read(): Int = {
    if (closed) {
      throw new IOException("stream closed already")
    }
    if (currentBuffer == null || currentIndex == currentBuffer.size) {
      if (boundedBuffer.available == 0 && endReached.get) {
        return -1
      }
      try {
        currentBuffer = boundedBuffer.take
      } catch {
        case _: NoSuchElementException => {
           //no element left
          return -1
        }
      }
      currentIndex = 0
    }
    val b: Byte = currentBuffer(currentIndex)
    currentIndex = currentIndex + 1
    // Masking maps the byte into 0..255 so that 0xFF is not mistaken for -1, end of stream.
    b & 0xff
  }

  /**
   * fills the buffer with data from this input stream, returning the number of bytes available
   *
   * @param b the buffer into which the data is read
   * @param off the start offset in the destination array b
   * @param len the maximum number of bytes to read
   * @return the total number of bytes read into the buffer,
   *         or -1 if there is no more data because the end of the stream has been reached.
   */
  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    if (b == null) {
      throw new NullPointerException
    } else if (off < 0 || len < 0 || len + off > b.size || len + off < 0 || off > b.size) {
      throw new IndexOutOfBoundsException
    }

    if (len == 0) {
      return 0
    }

    var filled = 0
    do {
      if (closed) {
        throw new IOException("stream closed already")
      }
      if (currentBuffer == null || currentIndex == currentBuffer.size) {
        // With some bytes already copied and nothing buffered, return them rather than block for
        // more.
        if (boundedBuffer.available == 0) {
          if (filled > 0) {
            return filled
          } else if (endReached.get()) {
            return -1
          }
        }
        try {
          currentBuffer = boundedBuffer.take
        } catch {
          case _: NoSuchElementException => {
            //no element left
            return -1
          }
        }
        currentIndex = 0
      }

      val toFill = math.min(currentBuffer.size - currentIndex, len - filled)
      System.arraycopy(currentBuffer, currentIndex, b, off + filled, toFill)
      currentIndex = currentIndex + toFill
      filled = filled + toFill

    } while (filled != len)
    return filled
  }

  /**
   * Returns the number of bytes that can be read from this input stream
   * @return available bytes to read
   */
  override def available(): Int = {
    // Bytes left in the chunk being read count as available.
    val residue = if (currentBuffer != null) (currentBuffer.length - currentIndex) else 0

    residue + boundedBuffer.available
  }

  override def close() {
    if (!closed) {
      closed = true
      SumoIOUtils.closeQuietly(in)
      if (thread.isAlive) {
        thread.interrupt()
      }
    }
  }

  /**
   * close the bound buffer stream and stash the given exception in the buffer,
   * so that it is re-thrown once the buffered bytes are exhausted
   *
   * @param cause the reason why this stream was closed
   */
  def close(cause: Exception): Unit = {
    close()
    boundedBuffer.exceptionHappened(cause)
  }

  /**
   * Gobbler thread that keep sucking all the available bytes of this input stream
   * and buffer them for caller's consumption
   */
  private class GobblerThread extends Thread{
    override def run() = {
      val BUFF_SIZE = 4096
      var shouldQuit = false

       while(!shouldQuit){
         try {
           // A fresh array each pass is required because the full array is queued without copying;
           // reusing it would overwrite chunks not yet read.
           val readBuff = new Array[Byte](BUFF_SIZE)
           val avail = in.read(readBuff)
           if( avail <= 0 ){
             endReached.set(true)
             boundedBuffer.inputFinished()
             shouldQuit = true
           } else {
             //trimming the array
             val bytes = if( avail == BUFF_SIZE ) {
               readBuff
             } else {
              val tmp = new Array[Byte](avail)
              System.arraycopy(readBuff, 0, tmp, 0, avail)
              tmp
             }
             boundedBuffer.put(bytes)
           }
         } catch {
           // Any failure, including the one caused by close shutting the input, ends the loop and
           // is handed to readers through the buffer.
           case th: Throwable => {
             shouldQuit = true
             boundedBuffer.exceptionHappened(th)
           }
         }
       }
    }
  }

}

/**
 * This class is used as intermediate buffer caching chunks of bytes in forms of byte arrays
 * between gobbler thread and caller thread. Access is guarded by a lock.
 * @param maxCapacity max number of bytes this buffer could take
 */
class BoundedByteBuffer(val maxCapacity: Int) extends Logging {

  private val _lock = new ReentrantLock
  private val notFull = _lock.newCondition
  private val notEmpty = _lock.newCondition

  private val bytesCache = mutable.Queue[Array[Byte]]()
  private var totalBytes = 0
  private val exception: AtomicReference[Throwable] = new AtomicReference(null)

  private val inputEnd: AtomicBoolean = new AtomicBoolean(false)
  /**
   * put a byte array into the cache, if the cache already holds maxCapacity bytes
   * or more, block caller
   * @param bytes byte array to go into the cache
   */
  def put(bytes: Array[Byte])  {
    _lock.lock()
    try {
      // The timed wait lets a blocked producer recheck the exception and end flags every 300 ms,
      // even when nothing signals notFull.
      while(totalBytes >= maxCapacity && exception.get() == null && !inputEnd.get()){
        notFull.await(300, TimeUnit.MILLISECONDS)
      }

      if( inputEnd.get() ){
        throw new IOException("buffer closed")
      }

      if(exception.get() != null){
        exception.get() match {
          case ex: IOException => throw ex
          case default: Throwable =>  throw new IOException(default.getMessage)
        }
      }

      bytesCache.enqueue(bytes)
      totalBytes = totalBytes + bytes.length
      notEmpty.signal()
    } finally {
      _lock.unlock()
    }

  }

  /**
   * return current number of bytes available in the cache
   * @return number of bytes available
   */
  def available: Int = {
    _lock.lock()
    try {
      // A stashed failure surfaces only after every buffered byte is drained, and is thrown as
      // stored, whereas take wraps non-IOException causes.
      if(totalBytes == 0 && exception.get() != null){
        throw exception.get()
      }
      totalBytes
    } finally {
      _lock.unlock()
    }
  }

  /**
   * take the next available byte array from cache, if not available, block caller
   * @return the next buffered byte array
   */
  def take: Array[Byte] = {
    _lock.lock()
    try {
      // inputFinished sets its flag without signalling, so this timed wait is what lets a blocked
      // take notice end of input within about 300 ms.
      while( bytesCache.isEmpty && exception.get() == null && !inputEnd.get()){
        notEmpty.await(300, TimeUnit.MILLISECONDS)
      }

      // Chunks queued before a failure are still handed out first.
      if( bytesCache.isEmpty && exception.get() != null ){
        //this means exception happened
        exception.get() match {
          case ex: IOException => throw ex
          case default: Throwable => throw new IOException(default.getMessage)
        }
      }

      // When the queue is empty and input has ended, dequeue throws NoSuchElementException, which
      // read treats as end of stream.
      val bytes = bytesCache.dequeue()
      totalBytes = totalBytes - bytes.length
      // put waits only while totalBytes >= maxCapacity, so one chunk can overshoot: with
      // maxCapacity 10000 and 9999 held, a 4096-byte put leaves 14095.
      if(totalBytes < maxCapacity){
        notFull.signal()
      }
      bytes
    } finally {
      _lock.unlock()
    }

  }

  def inputFinished(): Unit ={
    inputEnd.set(true)
  }
  /**
   * receipt an exception either consumer or producer have encountered
   * this would wake up blocked caller/gobbler if there are any
   */
  def exceptionHappened(cause: Throwable): Unit ={

    //first one wins
    if( exception.compareAndSet(null, cause) ){
      //move both thread out of wait state
      _lock.lock()
      try {
        notEmpty.signal()
        notFull.signal()
      } finally {
        _lock.unlock()
      }
    }
  }

}
