/*
 * Stores an IntArray in persistent data as a ByteArray of four big-endian bytes per int, and
 * decodes it back in the same order.
 */
package api.starrinth.instarestock

import java.nio.ByteBuffer

import org.bukkit.persistence.PersistentDataAdapterContext
import org.bukkit.persistence.PersistentDataType

class TradesDataType : PersistentDataType<ByteArray, IntArray> {
    override fun getPrimitiveType() = ByteArray::class.java
    override fun getComplexType() = IntArray::class.java
    override fun toPrimitive(complex: IntArray, context: PersistentDataAdapterContext): ByteArray {
        val buf = ByteBuffer.allocate(complex.size * 4)
        complex.forEach { buf.putInt(it) }
        return buf.array()
    }
    override fun fromPrimitive(primitive: ByteArray, context: PersistentDataAdapterContext): IntArray {
        val buf = ByteBuffer.wrap(primitive)
        // Integer division drops any trailing partial int. For example, 9 bytes decode to 2 ints
        // and the last byte is ignored.
        return IntArray(primitive.size / 4) { buf.int }
    }
}
