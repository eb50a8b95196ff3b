/*
 * Parses the header and constant pool of a JVM class file and lists the classes and member
 * references it names. parse checks the magic number and skips the version fields. It then reads
 * each pool slot into parallel arrays of tags, UTF-8 strings, and first and second index fields.
 * readEntries walks those arrays and resolves Class, Fieldref, Methodref and InterfaceMethodref
 * slots through their Class and NameAndType slots into PluginDescriptor entries. The constructor
 * is private, so parse is the only way to get an instance.
 */
package app.plugins

import ge.devtool.app.plugin.api.PluginDescriptor
import java.io.DataInputStream

private class ConstantPool private constructor(
	private val tags: IntArray,
	private val values: Array<String?>,
	private val classIndexes: IntArray,
	private val nameIndexes: IntArray,
) {
	/**
	 * Slot 0 is never filled, so its tag stays 0 and no branch matches it. Entries come out in
	 * pool order, and a class referenced several times is listed once for each Class slot.
	 */
	fun readEntries(): List<PluginDescriptor.Entry> = buildList {
		for (index in tags.indices) {
			when (tags[index]) {
				7 -> { // CONSTANT_Class
					val className = readClassName(index)
					if (className != null) {
						add(
							PluginDescriptor
								.Entry(className = className, memberName = null, descriptor = null, isField = false))
					}
				}
				
				9, // CONSTANT_Fieldref
				10, // CONSTANT_Methodref
				11, // CONSTANT_InterfaceMethodref
				-> readEntry(index)?.let(::add)
			}
		}
	}
	
	private fun readEntry(index: Int): PluginDescriptor.Entry? {
		// classIndexes[index] is the Class slot of the reference, which readClassName resolves in
		// turn. A missing name drops the whole entry.
		val className = readClassName(classIndexes[index]) ?: return null
		val nameAndType = nameIndexes[index]
		// In a NameAndType entry, classIndexes holds the name index and nameIndexes the descriptor index.
		val memberName = values[classIndexes[nameAndType]] ?: return null
		val descriptor = values[nameIndexes[nameAndType]] ?: return null
		// Methodref and InterfaceMethodref both give isField false, so the two are not told apart
		// here.
		return PluginDescriptor.Entry(
			className = className,
			memberName = memberName,
			descriptor = descriptor,
			isField = tags[index] == 9,
		)
	}
	
	/**
	 * Follows a Class slot to its UTF-8 name slot. Returns null if that slot holds no string, or
	 * if the name is an array descriptor starting with "[", such as "[Ljava/lang/String;".
	 */
	private fun readClassName(classIndex: Int): String? {
		val name = values[classIndexes[classIndex]] ?: return null
		return name.takeUnless { it.startsWith("[") }
	}
	
	companion object {
		fun parse(stream: DataInputStream): ConstantPool {
			// 0xCAFEBABE is too large for Int, so it is a Long literal; toInt gives the same
			// signed value that readInt returns.
			if (stream.readInt() != 0xCAFEBABE.toInt()) {
				throw IllegalArgumentException("not a class file")
			}
			// Minor and major version, read only to move past them.
			stream.readUnsignedShort()
			stream.readUnsignedShort()
			
			// The count is one more than the number of entries, and slots run from 1 to size - 1.
			val size = stream.readUnsignedShort()
			val tags = IntArray(size)
			val values = arrayOfNulls<String>(size)
			val classIndexes = IntArray(size)
			val nameIndexes = IntArray(size)
			
			var index = 1
			while (index < size) {
				val tag = stream.readUnsignedByte()
				tags[index] = tag
				when (tag) {
					1 -> values[index] = stream.readUTF() // CONSTANT_Utf8
					
					3, // CONSTANT_Integer
					4, // CONSTANT_Float
					-> stream.readInt()
					
					5, // CONSTANT_Long
					6, // CONSTANT_Double
					-> {
						stream.readLong()
						// Long and Double take two slots. With the extra increment, a Long at slot
						// 5 puts the next entry at slot 7.
						index++
					}
					
					7, // CONSTANT_Class
					8, // CONSTANT_String
					16, // CONSTANT_MethodType
					19, // CONSTANT_Module
					20, // CONSTANT_Package
					-> classIndexes[index] = stream.readUnsignedShort()
					
					9, // CONSTANT_Fieldref
					10, // CONSTANT_Methodref
					11, // CONSTANT_InterfaceMethodref
					12, // CONSTANT_NameAndType
					17, // CONSTANT_Dynamic
					18, // CONSTANT_InvokeDynamic
					-> {
						classIndexes[index] = stream.readUnsignedShort()
						nameIndexes[index] = stream.readUnsignedShort()
					}
					
					// Reference kind and reference index are read and discarded, since readEntries
					// never uses method handles.
					15 -> { // CONSTANT_MethodHandle
						stream.readUnsignedByte()
						stream.readUnsignedShort()
					}
					
					else -> throw IllegalStateException("unknown constant pool tag $tag")
				}
				index++
			}
			
			return ConstantPool(
				tags = tags,
				values = values,
				classIndexes = classIndexes,
				nameIndexes = nameIndexes,
			)
		}
	}
}
