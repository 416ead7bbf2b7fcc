/*
 * These are unrelated top-level helpers: range and argument checks, suppressed-exception
 * attachment, waiting for a producer channel to close, IPv6 parsing and host canonicalization,
 * lenient message formatting, a packed duration encoding, and JSON parsing of a fish-game widget
 * payload. parseGameState turns a JSON string into a FishWidgetPayload and hands the "backpack"
 * array to parseBackpackItems and the "tanks" object to parseTankFish; any failure yields null.
 * toCanonicalHost sends strings with a colon through parseIpv6Address and all other strings
 * through IDN conversion. durationOf packs a value into a Long whose low bit tells nanosecond form
 * (0) from millisecond form (1), and encodeDuration builds the millisecond form.
 * getUninterruptibly builds its message with formatMessage, which relies on safeToString.
 */
package app.gameutil

import app.collection.BuildingSet
import app.concurrent.ResultFuture
import app.enums.EnumEntryList
import app.live.LiveRoomEvent
import app.net.HostUtil
import app.reflect.ThrowableReflection
import app.sdk.SdkInfo
import app.time.TimeScale
import app.units.UnitConversion
import app.widget.BackpackEntry
import app.widget.FishWidgetPayload
import app.widget.TankFishEntry
import java.net.IDN
import java.net.InetAddress
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.resume
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nanosecond bound for durationOf; it is converted into the caller's unit and used as a symmetric
 * range for keeping nanosecond precision.
 */
private const val MAX_NANOS = 4611686018426999999L

/**
 * Symmetric clamp for the millisecond form in durationOf; larger magnitudes are pinned to
 * ±MAX_MILLIS before encodeDuration shifts them.
 */
private const val MAX_MILLIS = 4611686018427387903L

/**
 * Half-open range built as this..to-1, so 2 until 5 gives 2..4 and 5 until 5 gives the empty 5..4.
 * When to is Int.MIN_VALUE, to - 1 would wrap to Int.MAX_VALUE, so EMPTY is returned instead.
 */
public infix fun Int.until(to: Int): IntRange {
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return this .. (to - 1)
}

/**
 * Adds exception to throwable's suppressed list unless both are the same object, which Throwable
 * would reject. A null SDK version takes the direct path. Below version 19 the reflective handle
 * is used, and if that handle is null nothing is attached.
 */
fun addSuppressedException(throwable: Throwable, exception: Throwable) {
  if (throwable !== exception) {
    val sdkVersion = SdkInfo.version
    if (sdkVersion != null && sdkVersion < 19) {
      // Older platforms only expose addSuppressed through reflection.
      val addSuppressed = ThrowableReflection.addSuppressed
      if (addSuppressed != null) {
        addSuppressed.invoke(throwable, exception)
        return
      }
    } else {
      throwable.addSuppressed(exception)
    }
  }
}

/**
 * Suspends until the producer's channel closes, then runs block. Because block sits in finally, it
 * also runs when the waiting coroutine is cancelled.
 */
suspend fun ProducerScope<*>.awaitCloseSuspend(block: () -> Unit) {
  // The current Job must be this scope itself, so the call has to come straight from the producer
  // block and not from a child coroutine.
  if (currentCoroutineContext()[Job] !== this) {
    throw IllegalStateException("awaitClose() can only be invoked from the producer context")
  }
  try {
    suspendCancellableCoroutine<Unit> { continuation ->
      invokeOnClose { continuation.resume(Unit) }
    }
  } finally {
    block()
  }
}

/**
 * Calls build() on the backing before reading its length. It returns this when that length is
 * positive and the shared EMPTY otherwise.
 */
fun BuildingSet.nonEmptyOrEmpty(): BuildingSet {
  val backing = this.backing
  backing.build()
  if (backing.length > 0) {
    return this
  }
  return BuildingSet.EMPTY
}

fun requireNonNegative(
  name: String,
  value: Long,
) {
  // Zero passes. For example, name "timeout" with -1 fails with "timeout (-1) must be >= 0".
  require(value >= 0) { "$name ($value) must be >= 0" }
}

/**
 * The empty-range check runs first, so even an in-range value throws when min > max. NaN fails
 * every comparison, so a NaN receiver comes back unchanged and NaN bounds never throw. Example:
 * 5.0.coerceIn(0.0, 3.0) gives 3.0.
 */
public fun Double.coerceIn(minimumValue: Double, maximumValue: Double): Double {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * Same rules as the Double version, including NaN passing through unchanged.
 */
public fun Float.coerceIn(minimumValue: Float, maximumValue: Float): Float {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * For example, 7.coerceIn(0, 5) gives 5, -2.coerceIn(0, 5) gives 0, and 1.coerceIn(5, 0) throws.
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

public fun Long.coerceIn(minimumValue: Long, maximumValue: Long): Long {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * Only the upper bound is checked; toIndex equal to size passes as an exclusive end.
 */
fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}

/**
 * Parses input[pos, limit) into 16 bytes, two per hex group, and returns null on any malformed
 * input. "::" reserves one zero group and records compress as the byte offset after it. Example
 * "1::2": bytes 0-1 get 0001, "::" leaves 2-3 zero with compress 4, and 0002 lands at 4-5. The
 * tail [4,6) then moves to 14-16 and 4..14 is zeroed, giving 1:0:0:0:0:0:0:2.
 */
fun parseIpv6Address(
  pos: Int,
  limit: Int,
  input: String,
): InetAddress? {
  val address = ByteArray(16)
  var addressByteCount = 0
  var compress = -1
  var groupOffset = -1
  var i = pos
  while (i < limit) {
    // Checked before each group is read, so a seventeenth byte is never written.
    if (addressByteCount == address.size) {
      return null // Too many groups.
    }

    if (i + 2 <= limit && input.startsWith("::", i)) {
      // Only one "::" may appear.
      if (compress != -1) return null
      i += 2
      addressByteCount += 2
      compress = addressByteCount
      // "::" at the end finishes parsing. Otherwise the next hex group is read right away, with no
      // ':' separator expected.
      if (i == limit) break
    } else if (addressByteCount != 0) {
      // If this isn't the first group, parse ':' group separator.
      if (input.startsWith(":", i)) {
        i++
      } else if (input.startsWith(".", i)) {
        // The previous group starts an embedded IPv4 address; read it again as dotted decimal.
        var ipv4Offset = addressByteCount - 2
        val ipv4Start = ipv4Offset
        var octetPos = groupOffset
        while (octetPos < limit) {
          if (ipv4Offset == address.size) return null
          if (ipv4Offset != ipv4Start) {
            if (input[octetPos] != '.') return null
            octetPos++
          }
          var octet = 0
          val octetStart = octetPos
          while (octetPos < limit) {
            val c = input[octetPos]
            if (c < '0' || c > '9') break
            // An octet that is still 0 after a digit has been read means a leading zero, as in
            // "01"; a lone "0" is allowed.
            if (octet == 0 && octetStart != octetPos) return null // Leading zero.
            octet = octet * 10 + c.code - '0'.code
            if (octet > 255) return null
            octetPos++
          }
          if (octetPos - octetStart == 0) return null
          address[ipv4Offset++] = octet.toByte()
        }
        // Exactly four octets must be written: from two bytes before the count to two bytes after
        // it.
        if (ipv4Offset != addressByteCount + 2) return null
        addressByteCount += 2
        // An embedded IPv4 address must end the input.
        break
      } else {
        return null // Wrong group separator.
      }
    }

    // Read a hex group of one to four digits.
    var group = 0
    groupOffset = i
    while (i < limit) {
      val hexDigit = HostUtil.parseHexDigit(input[i])
      if (hexDigit == -1) break
      group = (group shl 4) + hexDigit
      i++
    }
    val hexDigitCount = i - groupOffset
    // More than four digits is rejected only after reading them, so "12345" fails here rather than
    // overflowing a group.
    if (hexDigitCount == 0 || hexDigitCount > 4) {
      return null // Group is the wrong size.
    }

    // We've successfully read a group.
    address[addressByteCount++] = (group ushr 8 and 0xff).toByte()
    address[addressByteCount++] = (group and 0xff).toByte()
  }

  if (addressByteCount != address.size) {
    // Without "::", a short address such as "1:2:3" is rejected.
    if (compress == -1) return null

    // Move the groups after "::" to the end and zero the hole.
    val compressLength = addressByteCount - compress
    System.arraycopy(address, compress, address, address.size - compressLength, compressLength)
    // The zeroed span runs from compress up to where the moved tail now starts, 16 -
    // compressLength.
    Arrays.fill(address, compress, address.size - addressByteCount + compress, 0.toByte())
  }
  // A 16-byte IPv4-mapped address comes back from getByAddress as a 4-byte Inet4Address;
  // toCanonicalHost handles that case.
  return InetAddress.getByAddress(address)
}

/**
 * Millisecond form: the value is shifted left and the low bit is set to 1, so 5 becomes 11 and -3
 * becomes -5.
 */
fun encodeDuration(millis: Long): Long = (millis shl 1) + 1

/**
 * Writes the fixed fields into the caller's params map, overwriting any same keys, then copies
 * every entry into a new JSONObject. An exception from put stops the copy, and the partly filled
 * object is returned.
 */
fun LiveRoomEvent.buildEventJson(params: MutableMap<String, Any?>): JSONObject {
    // 写 event 顶层必须字段
    params["room_id"] = "$roomId"
    params["anchor_id"] = anchorId
    params["enter_from_merge"] = enterFromMerge.value()
    params["enter_method"] = enterMethod.name.lowercase(Locale.US)
    // Only 1 ("click") and 2 ("draw") are accepted; any other actionType throws
    // NullPointerException before any JSON is built.
    params["action_type"] = when (actionType) {
        1 -> "CLICK"
        2 -> "DRAW"
        else -> throw NullPointerException()
    }.lowercase(Locale.US)
    params["request_id"] = requestId
    params["duration"] = "$duration"
    params["is_other_channel"] = "union_ad"

    val json = JSONObject()

    try {
        for ((k, v) in params) {
            json.put(k, v)
        }
    } catch (e: Exception) {
    }

    return json
}

fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntryList<E> = EnumEntryList(entries)

/**
 * Returns first if non-null, else second; if both are null it throws NullPointerException.
 */
fun <T> firstNonNull(
    first: T?,
    second: T?,
): T = first ?: second ?: throw NullPointerException("Both parameters are null")

/**
 * Null or blank input gives null, and any Throwable during parsing also gives null. Missing "v",
 * "scene" and "isDay" default to 1, "ocean" and true. The optional numbers are null only when the
 * key is absent. Missing strings come back from optString as empty and become null through the
 * blank check.
 */
fun parseGameState(rawPayload: String?): FishWidgetPayload? {
    if (rawPayload.isNullOrBlank()) return null
    return try {
        val json = JSONObject(rawPayload)
        FishWidgetPayload(
            v = json.optInt("v", 1),
            scene = json.optString("scene", "ocean"),
            isDay = json.optBoolean("isDay", true),
            backpackCount = if (json.has("backpackCount")) json.optInt("backpackCount") else null,
            maxBackpackSize = if (json.has("maxBackpackSize")) json.optInt("maxBackpackSize") else null,
            tankFishLayoutRefWidth = if (json.has("tankFishLayoutRefWidth")) json.optDouble("tankFishLayoutRefWidth") else null,
            backpack = parseBackpackItems(json.optJSONArray("backpack")),
            hookedFishName = json.optString("hookedFishName")
                .takeIf { it.isNotBlank() },
            equippedPetId = json.optString("equippedPetId")
                .takeIf { it.isNotBlank() },
            boatLv = if (json.has("boatLv")) json.optInt("boatLv") else null,
            mapStripKey = json.optString("mapStripKey")
                .takeIf { it.isNotBlank() },
            mapStripNightKey = json.optString("mapStripNightKey")
                .takeIf { it.isNotBlank() },
            tanks = parseTankFish(json),
        )
    } catch (e: Throwable) {
        null
    }
}

/**
 * Requires a finished future, otherwise IllegalStateException. It retries get() after each
 * InterruptedException and sets the thread's interrupt flag again once, in finally, before
 * returning or throwing. ExecutionException propagates.
 */
@Throws(ExecutionException::class)
fun ResultFuture.getUninterruptibly(): Any? {
    if (!isDone()) {
        throw IllegalStateException(formatMessage("Future was expected to be done: %s", this))
    }
    var interrupted = false
    try {
        while (true) {
            try {
                return get()
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }
    } finally {
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
    // Reads jClass through Kotlin's internal container, so Int::class gives the primitive int
    // class; javaObjectType gives the boxed one.
    return (this as ClassBasedDeclarationContainer).jClass as Class<T>
}

/**
 * Returns the Java class for this [KClass], boxed for primitive types.
 */
@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
public val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() {
        val thisJClass = (this as ClassBasedDeclarationContainer).jClass
        if (thisJClass.isPrimitive) {
            // Each of Java's nine primitive class names maps to its wrapper; non-primitive classes
            // skip this and return unchanged.
            when (thisJClass.name) {
                "byte" -> return Class.forName("java.lang.Byte") as Class<T>
                "short" -> return Class.forName("java.lang.Short") as Class<T>
                "int" -> return Class.forName("java.lang.Integer") as Class<T>
                "long" -> return Class.forName("java.lang.Long") as Class<T>
                "char" -> return Class.forName("java.lang.Character") as Class<T>
                "float" -> return Class.forName("java.lang.Float") as Class<T>
                "double" -> return Class.forName("java.lang.Double") as Class<T>
                "boolean" -> return Class.forName("java.lang.Boolean") as Class<T>
                "void" -> return Class.forName("java.lang.Void") as Class<T>
            }
        }
        return thisJClass as Class<T>
    }

/**
 * Folds the high 32 bits into the low ones with xor. Example: 0x1_0000_0001 gives 1 xor 1, which
 * is 0.
 */
public fun hashCode(l: Long): Int = (l xor (l ushr 32)).toInt()

/**
 * Replaces each "%s" in order with the next argument. Arguments left over are appended in
 * brackets, and placeholders left over stay literal: ("x %s", 1, 2) gives "x 1 [2]", and ("a %s b
 * %s", 1) gives "a 1 b %s". A null template throws at str!!.
 */
fun formatMessage(str: String?, vararg args: Any?): String {
    // Arguments are replaced in place by their string forms.
    @Suppress("UNCHECKED_CAST")
    val safeArgs = args as Array<Any?>
    for (index in safeArgs.indices) {
        safeArgs[index] = safeArgs[index]?.safeToString() ?: "null"
    }

    val builder = StringBuilder(str!!.length + safeArgs.size * 16)
    var templateStart = 0
    var i = 0
    while (i < safeArgs.size) {
        // Searching resumes after the last placeholder, so substituted text is never scanned
        // again.
        val placeholderStart = str.indexOf("%s", templateStart)
        if (placeholderStart == -1) break
        builder.append(str, templateStart, placeholderStart)
        builder.append(safeArgs[i++])
        templateStart = placeholderStart + 2
    }
    builder.append(str, templateStart, str.length)

    if (i < safeArgs.size) {
        builder.append(" [")
        builder.append(safeArgs[i++])
        while (i < safeArgs.size) {
            builder.append(", ")
            builder.append(safeArgs[i++])
        }
        builder.append(']')
    }

    return builder.toString()
}

/**
 * If toString throws an Exception, it logs a warning and returns "<className@hash threw
 * ExceptionClass>". The identity hash is used because an overridden hashCode could throw too.
 */
private fun Any.safeToString(): String {
    return try {
        toString()
    } catch (e: Exception) {
        val className = this.javaClass.name
        val hexHash = Integer.toHexString(System.identityHashCode(this))

        Logger.getLogger("com.google.common.base.Strings")
            .log(Level.WARNING, "Exception during lenientFormat for $className@$hexHash", e)
        "<$className@$hexHash threw ${e.javaClass.name}>"
    }
}

/**
 * 背包列表，[FishWidgetPayload.backpack]。
 */
fun parseBackpackItems(array: JSONArray?): ArrayList<BackpackEntry>? {
    // A null or empty array gives null. Non-object items and items without a non-blank imageKey
    // are skipped, so the result can still be an empty list. A missing numeric key, or a value
    // optDouble cannot read as a number, becomes null through the NaN check.
    if (array == null || array.length() <= 0) return null
    return ArrayList<BackpackEntry>(array.length()).apply {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val imageKey = item.optString("imageKey").trim()
            if (imageKey.isBlank()) continue
            add(
                BackpackEntry(
                    imageKey = imageKey,
                    name = item.optString("name").takeIf { it.isNotBlank() },
                    fishDisplaySize = (if (item.has("fishDisplaySize")) item.optDouble("fishDisplaySize") else Double.NaN)
                        .takeIf { !it.isNaN() },
                    isShiny = if (item.has("isShiny")) item.optBoolean("isShiny") else null,
                    isAlbino = if (item.has("isAlbino")) item.optBoolean("isAlbino") else null,
                    locked = if (item.has("locked")) item.optBoolean("locked") else null,
                    rarity = item.optString("rarity")
                        .takeIf { it.isNotBlank() },
                    weightLabel = item.optString("weightLabel")
                        .takeIf { it.isNotBlank() },
                ),
            )
        }
    }
}

/**
 * Widens an [Int] or returns a [Long] as is; any other value gives null.
 */
fun Any?.toLongOrNull(): Long? {
    // Only Int and Long match; a Short, a Byte or a Double such as 3.0 gives null.
    if (this is Int) {
        return this.toLong()
    }
    return if (this is Long) {
        this
    } else {
        null
    }
}

/**
 * Reads "tanks" as a map from scene key to an array of fish. Non-array scene values are skipped,
 * but a scene whose items are all rejected is still stored with an empty list. A missing lane
 * defaults to 0. The result is null when no scene array was found.
 */
fun parseTankFish(root: JSONObject): HashMap<String, ArrayList<TankFishEntry>>? {
    val tanks = root.optJSONObject("tanks") ?: return null
    val sceneKeys = tanks.keys()
    val byScene = HashMap<String, ArrayList<TankFishEntry>>()
    while (sceneKeys.hasNext()) {
        val sceneKey = sceneKeys.next()
        val sceneArray = tanks.optJSONArray(sceneKey) ?: continue
        val entries = ArrayList<TankFishEntry>(sceneArray.length())
        for (index in 0 until sceneArray.length()) {
            val item = sceneArray.optJSONObject(index) ?: continue
            val imageKey = item.optString("imageKey").trim()
            if (imageKey.isBlank()) continue
            entries.add(
                TankFishEntry(
                    imageKey = imageKey,
                    lane = item.optInt("lane", 0),
                    fishDisplaySize = (if (item.has("fishDisplaySize")) item.optDouble("fishDisplaySize") else Double.NaN)
                        .takeIf { !it.isNaN() },
                    fishSizeCm = (if (item.has("fishSizeCm")) item.optDouble("fishSizeCm") else Double.NaN)
                        .takeIf { !it.isNaN() },
                    weightPercent = (if (item.has("weightPercent")) item.optDouble("weightPercent") else Double.NaN)
                        .takeIf { !it.isNaN() },
                ),
            )
        }
        byScene[sceneKey] = entries
    }
    return byScene.takeIf { it.isNotEmpty() }
}

public infix fun IntProgression.withStep(step: Int): IntProgression {
  if (step <= 0) throw IllegalArgumentException("Step must be positive, was: $step.")
  // Keeps the progression's direction and replaces the step size; fromClosedRange recomputes last.
  // Example: (10 downTo 1) withStep 3 gives 10, 7, 4, 1.
  return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * Strings with a colon are treated as IPv6, with brackets stripped before parsing; an invalid
 * address gives null. All other strings go through IDN.toASCII, and a failure or a forbidden
 * character gives null.
 */
fun String.toCanonicalHost(): String? {
    return if (':' in this) {
        // This is a raw IPv6 address.
        val inetAddress = when {
            startsWith("[") && endsWith("]") -> parseIpv6Address(1, length - 1, this)
            else -> parseIpv6Address(0, length, this)
        } ?: return null
        val address = inetAddress.address

        if (address.size == 16) {
            // Find the longest run of at least two zero groups to collapse as "::".
            var longestRunOffset = -1
            var longestRunLength = 0
            var i = 0
            while (i < address.size) {
                val currentRunOffset = i
                // i is always even, so checking i < 16 keeps address[i + 1] in bounds.
                while (i < 16 && address[i].toInt() == 0 && address[i + 1].toInt() == 0) {
                    i += 2
                }
                val currentRunLength = i - currentRunOffset
                // Only runs of at least two zero groups count. With strict >, the earliest run
                // wins a tie: 2001:db8:0:0:1:0:0:1 becomes 2001:db8::1:0:0:1.
                if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                    longestRunOffset = currentRunOffset
                    longestRunLength = currentRunLength
                }
                // Steps past the non-zero group that ended the run, or past the end when the run
                // reached it.
                i += 2
            }

            val result = Buffer()
            i = 0
            while (i < address.size) {
                if (i == longestRunOffset) {
                    result.writeByte(':'.code)
                    i += longestRunLength
                    // A run that reaches the end needs a second colon, as in "1::". A run at the
                    // start gets its second colon from the next group, as in "::1".
                    if (i == 16) result.writeByte(':'.code)
                } else {
                    if (i > 0) result.writeByte(':'.code)
                    val group = (address[i].toInt() and 0xff) shl 8 or (address[i + 1].toInt() and 0xff)
                    // Writes the group's hex digits without leading zeros, so 0x0db8 becomes
                    // "db8".
                    result.writeHexadecimalUnsignedLong(group.toLong())
                    i += 2
                }
            }
            return result.readUtf8()
        }

        // parseIpv6Address builds 16 bytes, so only the IPv4-mapped 4-byte case is expected here.
        if (address.size != 4) throw AssertionError("Invalid IPv6 address: '$this'")

        // An IPv4-mapped IPv6 address comes back as IPv4.
        inetAddress.hostAddress
    } else {
        try {
            // Locale.US keeps lowercasing independent of the device locale, for example the
            // Turkish dotless i.
            val result = IDN.toASCII(this).lowercase(Locale.US)
            if (result.isEmpty()) return null

            // Confirm that the IDN ToASCII result doesn't contain any illegal characters.
            if (result.any { it <= '\u001F' || it >= '\u007F' || it in " #%/:?@[\\]" }) {
                return null
            }
            result
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/**
 * If the value, converted into nanoseconds, fits within ±MAX_NANOS (measured in the caller's
 * unit), it is stored as twice the nanosecond count with the low bit 0. Otherwise it is converted
 * to milliseconds, clamped to ±MAX_MILLIS, and stored through encodeDuration with the low bit 1.
 */
fun durationOf(value: Long, unit: TimeScale): Long {
    val maxNsInUnit = UnitConversion.convert(MAX_NANOS, TimeScale.NANOSECONDS, unit)
    if (value in -maxNsInUnit..maxNsInUnit) {
        // Fits with nanosecond precision; the low bit stays 0.
        return UnitConversion.convert(value, unit, TimeScale.NANOSECONDS) shl 1
    }
    return encodeDuration(TimeScale.MILLISECONDS.timeUnit.convert(value, unit.timeUnit).coerceIn(-MAX_MILLIS, MAX_MILLIS))
}


/**
 * The name callers use for this file: Java reads enabled as a static field, and Kotlin reaches
 * parseGameState and the coerceIn helpers through it.
 */
object CommonUtils {
    @JvmField
    var enabled = false

    @JvmStatic
    fun parseGameState(rawPayload: String?): FishWidgetPayload? = app.gameutil.parseGameState(rawPayload)

    fun coerceInInt(value: Int, minValue: Int, maxValue: Int): Int = value.coerceIn(minValue, maxValue)

    fun coerceInFloat(value: Float, minValue: Float, maxValue: Float): Float = value.coerceIn(minValue, maxValue)

    fun coerceInDouble(value: Double, minValue: Double, maxValue: Double): Double = value.coerceIn(minValue, maxValue)
}
