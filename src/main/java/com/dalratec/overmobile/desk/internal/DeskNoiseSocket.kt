/*
 * Runs a Noise NNpsk0 handshake as initiator over a TCP socket, then carries newline-delimited
 * messages inside encrypted, length-prefixed records. The companion's handshake must run first; it
 * builds the instance from the split cipher pair. After that, send encrypts and chunks outgoing
 * bytes, and readLine decrypts records into a pending buffer and hands back one line per call.
 * Every blocking step takes an absolute System.nanoTime deadline: reads rely on socket timeouts
 * and writes on a watchdog that closes the socket. Any failure after the handshake closes the
 * connection for good.
 */
package com.dalratec.overmobile.desk.internal

import com.southernstorm.noise.protocol.CipherState
import com.southernstorm.noise.protocol.HandshakeState
import com.southernstorm.noise.protocol.SymmetricState
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

class DeskNoiseSocket private constructor(
  private val raw: Socket,
  private val input: InputStream,
  private val output: DataOutputStream,
  private val sender: CipherState,
  private val receiver: CipherState,
) : AutoCloseable {
  private val closed = AtomicBoolean()
  private val writeLock = ReentrantLock()
  private val readLock = ReentrantLock()
  /**
   * Holds the plaintext of the last decrypted record, and pendingOffset marks the first unreturned
   * byte, so bytes after a newline wait here for the next readLine.
   */
  private var pending = ByteArray(0)
  private var pendingOffset = 0

  companion object {
    private const val RECORD_COMPLETION_MS = 3000L

    /**
     * A single daemon thread is shared by every socket, so pending deadline timers never keep the
     * process alive.
     */
    private val writeWatchdog =
      Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "OverDeskWriteDeadline").apply { isDaemon = true }
      }
    fun handshake(raw: Socket, psk: ByteArray, deadlineNanos: Long): DeskNoiseSocket {
      require(psk.size == 32) { "Desk Noise key is invalid." }
      // The handshake is capped at 5 seconds from now even when the caller allows longer.
      val effectiveDeadline = minOf(deadlineNanos, deadlineAfter(5000L))
      val input = raw.getInputStream()
      val output = DataOutputStream(raw.getOutputStream())
      try {
        val symmetricState =
          SymmetricState(
            "Noise_NNpsk0_25519_ChaChaPoly_SHA256",
            "ChaChaPoly",
            "SHA256",
          )
        val handshake = HandshakeState("NoisePSK_NN_25519_ChaChaPoly_SHA256", symmetricState, HandshakeState.INITIATOR)
        handshake.setPreSharedKey(psk, 0, psk.size)
        val prologue = DeskDirectProtocol.prologue
        handshake.setPrologue(prologue, 0, prologue.size)
        handshake.start()
        // 65535 bytes is the Noise maximum message size, and writeMessage returns how many of them
        // the first handshake message used.
        val first = ByteArray(65535)
        val outbound = handshake.writeMessage(first, 0, null, 0, 0)
        boundedWrite(raw, effectiveDeadline) { writeRecord(output, first, outbound) }
        // A peer that closes before replying is reported as an authentication failure rather than
        // a plain EOF.
        val remote = try {
          readRecord(raw, input, effectiveDeadline) ?: throw EOFException("Desk handshake ended early.")
        } catch (error: EOFException) {
          throw DeskAuthenticationException("Desk peer did not authenticate the Noise handshake.", error)
        }
        try {
          handshake.readMessage(remote, 0, remote.size, ByteArray(0), 0)
        } catch (error: Exception) {
          throw DeskAuthenticationException("Desk Noise authentication failed.", error)
        }
        remainingMillis(effectiveDeadline)
        val pair = handshake.split()
        return DeskNoiseSocket(raw, input, output, pair.sender, pair.receiver)
      } catch (error: Exception) {
        // On any failure the socket is closed; IOExceptions propagate unchanged and anything else
        // from the Noise library is wrapped.
        runCatching { raw.close() }
        if (error is IOException) throw error
        throw DeskAuthenticationException("Desk Noise handshake failed.", error)
      }
    }

    // Records are framed as a 4-byte big-endian length followed by the payload.
    internal fun readRecord(raw: Socket, input: InputStream, deadlineNanos: Long): ByteArray? {
      // Waiting for the first byte is bounded only by the caller's deadline, so an idle peer is
      // tolerated; once a record starts, the rest must arrive within 3 seconds. A clean end of
      // stream before any byte yields null.
      raw.soTimeout = remainingMillis(deadlineNanos)
      val firstByte = input.read()
      if (firstByte < 0) return null
      val effectiveDeadline = minOf(deadlineNanos, deadlineAfter(RECORD_COMPLETION_MS))
      val header = ByteArray(4)
      header[0] = firstByte.toByte()
      readFully(raw, input, header, 1, 3, effectiveDeadline)
      // Example: header bytes 00 00 01 00 give size 256; masking with 0xff stops sign extension of
      // bytes above 0x7f.
      val size =
        ((header[0].toInt() and 0xff) shl 24) or
          ((header[1].toInt() and 0xff) shl 16) or
          ((header[2].toInt() and 0xff) shl 8) or
          (header[3].toInt() and 0xff)
      if (size !in 1..1_048_576) throw DeskProtocolException("Desk Noise record size is invalid.")
      val bytes = ByteArray(size)
      readFully(raw, input, bytes, 0, size, effectiveDeadline)
      return bytes
    }

    private fun readFully(
      raw: Socket,
      input: InputStream,
      target: ByteArray,
      offset: Int,
      size: Int,
      deadlineNanos: Long,
    ) {
      var written = 0
      while (written < size) {
        raw.soTimeout = remainingMillis(deadlineNanos)
        val read = input.read(target, offset + written, size - written)
        if (read < 0) throw EOFException("Desk connection ended inside a Noise record.")
        if (read == 0) continue
        written += read
        // Checked after each chunk so a slow trickle of bytes cannot outlast the deadline even
        // when every single read returns in time.
        remainingMillis(deadlineNanos)
      }
    }

    /**
     * writeInt is big-endian, matching the header readRecord parses, and the same 1 MiB bound
     * applies on both sides.
     */
    private fun writeRecord(output: DataOutputStream, bytes: ByteArray, size: Int) {
      if (size !in 1..1_048_576) throw DeskProtocolException("Desk Noise record size is invalid.")
      output.writeInt(size)
      output.write(bytes, 0, size)
      output.flush()
    }

    // Closes the socket from the watchdog if the write outlives the deadline.
    private fun boundedWrite(raw: Socket, deadlineNanos: Long, block: () -> Unit) {
      val expired = AtomicBoolean()
      // Socket writes have no timeout of their own, so the watchdog closes the socket at the
      // deadline to unblock a stuck write; remainingMillis throws first if the deadline has
      // already passed.
      val timer = writeWatchdog.schedule({
        expired.set(true)
        runCatching { raw.close() }
      }, remainingMillis(deadlineNanos).toLong(), TimeUnit.MILLISECONDS)
      try {
        block()
        if (expired.get()) throw SocketTimeoutException("Desk write deadline expired.")
        remainingMillis(deadlineNanos)
      } finally {
        timer.cancel(false)
      }
    }

    fun deadlineAfter(millis: Long): Long = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis)

    fun remainingMillis(deadlineNanos: Long): Int {
      val nanos = deadlineNanos - System.nanoTime()
      if (nanos <= 0L) throw SocketTimeoutException("Desk operation deadline expired.")
      // Rounds down to milliseconds but never below 1, because a socket timeout of 0 means wait
      // forever; for example, 400000 ns left gives 1 ms.
      return TimeUnit.NANOSECONDS.toMillis(nanos).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Both callers take the lock before their try block, so their finally unlocks only a lock
     * actually held.
     */
    private fun lockBefore(lock: ReentrantLock, deadlineNanos: Long) {
      if (!lock.tryLock(remainingMillis(deadlineNanos).toLong(), TimeUnit.MILLISECONDS)) {
        throw SocketTimeoutException("Desk operation deadline expired.")
      }
    }
  }

  fun send(bytes: ByteArray, deadlineNanos: Long) {
    require(bytes.size <= 1_048_576) { "Desk message is too large." }
    lockBefore(writeLock, deadlineNanos)
    try {
      requireOpen()
      boundedWrite(raw, deadlineNanos) {
        var offset = 0
        while (offset < bytes.size) {
          remainingMillis(deadlineNanos)
          // Each chunk plus the cipher's MAC must fit one 65535-byte Noise message; for example,
          // 100000 bytes go out as 65519 and 34481 plaintext bytes, and an empty array writes no
          // record.
          val size = minOf(65519, bytes.size - offset)
          val encrypted = ByteArray(size + sender.macLength)
          val produced = sender.encryptWithAd(null, bytes, offset, encrypted, 0, size)
          writeRecord(output, encrypted, produced)
          offset += size
        }
      }
    } catch (error: Exception) {
      // Any failure, a timeout included, closes the connection, since a partly written message
      // leaves the encrypted stream out of step with the peer.
      close()
      if (error is IOException) throw error
      throw DeskAuthenticationException("Desk encrypted send failed.", error)
    } finally {
      writeLock.unlock()
    }
  }

  fun readLine(deadlineNanos: Long): ByteArray? {
    lockBefore(readLock, deadlineNanos)
    try {
      requireOpen()
      val line = ByteArrayOutputStream()
      while (true) {
        remainingMillis(deadlineNanos)
        // A new record is read only once the previous plaintext is used up; one record may hold
        // several lines, part of a line, or nothing.
        if (pendingOffset >= pending.size) {
          val record = readRecord(raw, input, deadlineNanos) ?: break
          try {
            val decrypted = ByteArray(record.size)
            // decryptWithAd returns the plaintext length, shorter than the record by the MAC, so
            // the buffer is trimmed to it.
            pending = decrypted.copyOf(receiver.decryptWithAd(null, record, 0, decrypted, 0, record.size))
          } catch (error: Exception) {
            throw DeskAuthenticationException("Desk record authentication failed.", error)
          }
          pendingOffset = 0
        }
        val start = pendingOffset
        while (pendingOffset < pending.size && pending[pendingOffset] != '\n'.code.toByte()) {
          pendingOffset += 1
        }
        val length = pendingOffset - start
        // The 1 MiB limit counts line bytes gathered across all records, not per record.
        if (line.size() + length > 1_048_576) {
          throw DeskProtocolException("Desk message is too large.")
        }
        line.write(pending, start, length)
        if (pendingOffset < pending.size) {
          pendingOffset += 1
          return line.toByteArray()
        }
      }
      // End of stream between messages returns null, while ending with a partial line is an error.
      if (line.size() == 0) return null
      throw EOFException("Desk connection ended inside a message.")
    } catch (error: Exception) {
      close()
      throw error
    } finally {
      readLock.unlock()
    }
  }

  override fun close() {
    // compareAndSet lets only the first of several close calls close the socket.
    if (closed.compareAndSet(false, true)) {
      runCatching { raw.close() }
    }
  }

  private fun requireOpen() {
    // Checking raw.isClosed also catches the watchdog closing the socket without setting closed.
    if (closed.get() || raw.isClosed) {
      throw IOException("Desk connection is closed.")
    }
  }
}
