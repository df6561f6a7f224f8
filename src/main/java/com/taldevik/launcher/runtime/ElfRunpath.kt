/*
 * Reads the RPATH and RUNPATH entries of a 64-bit little-endian ELF file and returns the absolute
 * directories they name. It checks the header, then scans the program headers for the dynamic
 * segment and the loadable segments. Next it walks the dynamic entries to collect the string table
 * address and the path string offsets. Finally it converts that address to a file offset through
 * the containing load segment and reads each string from there.
 */
package com.taldevik.launcher.runtime

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ElfRunpath {
    private const val PT_LOAD = 1
    private const val PT_DYNAMIC = 2
    private const val DT_STRTAB = 5
    private const val DT_RPATH = 15
    private const val DT_RUNPATH = 29

    fun read(file: File): List<String> {
        if (file.length() < 64) return emptyList()
        return RandomAccessFile(file, "").use { reader ->
            class Load(
                val vaddr: Long,
                val offset: Long,
                val size: Long,
            )

            val channel = reader.channel
            val header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
            channel.read(header, 0)
            // ELF magic, 64-bit class, little-endian data
            if (header.getInt(0) != 0x464c457f || header.get(4).toInt() != 2 || header.get(5).toInt() != 1) {
                return emptyList()
            }
            // ELF64 header layout: e_phoff at 32, e_phentsize at 54 and e_phnum at 56, the last
            // two read as unsigned shorts.
            val phoff = header.getLong(32)
            val phentsize = header.getShort(54).toInt() and 0xffff
            val phnum = header.getShort(56).toInt() and 0xffff
            // Caps the table at 128 entries and requires at least 56 bytes per entry, the size of
            // an ELF64 program header, so the fixed field offsets below stay in bounds.
            if (phnum == 0 || phnum > 128 || phentsize < 56) return emptyList()
            val table = ByteBuffer.allocate(phentsize * phnum).order(ByteOrder.LITTLE_ENDIAN)
            channel.read(table, phoff)
            val loads = ArrayList<Load>()
            var dynamicOffset = -1L
            var dynamicSize = 0L
            for (index in 0 until phnum) {
                // Fields within each entry: p_type at 0, p_offset at 8, p_vaddr at 16 and p_filesz
                // at 32.
                val entry = index * phentsize
                val type = table.getInt(entry)
                val offset = table.getLong(entry + 8)
                val vaddr = table.getLong(entry + 16)
                val size = table.getLong(entry + 32)
                if (type == PT_LOAD) loads.add(Load(vaddr, offset, size))
                // If several PT_DYNAMIC entries exist, the last one wins.
                if (type == PT_DYNAMIC) {
                    dynamicOffset = offset
                    dynamicSize = size
                }
            }
            // A dynamic segment over 1 MiB is rejected to bound the allocation.
            if (dynamicOffset < 0 || dynamicSize <= 0 || dynamicSize > 1_048_576) {
                return emptyList()
            }
            val dynamic = ByteBuffer.allocate(dynamicSize.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            channel.read(dynamic, dynamicOffset)
            var strtab = -1L
            val runpath = ArrayList<Long>()
            var position = 0
            // Each entry is a 16-byte tag and value pair, and tag 0 (DT_NULL) ends the list; RPATH
            // and RUNPATH values are both kept as string-table offsets.
            while (position + 16 <= dynamic.capacity()) {
                val tag = dynamic.getLong(position)
                val value = dynamic.getLong(position + 8)
                position += 16
                if (tag == 0L) break
                if (tag == DT_STRTAB.toLong()) strtab = value
                if (tag == DT_RPATH.toLong() || tag == DT_RUNPATH.toLong()) runpath.add(value)
            }
            if (strtab < 0 || runpath.isEmpty()) return emptyList()
            // DT_STRTAB holds a virtual address, so the load segment covering it translates it,
            // e.g. strtab 0x1400 in a segment with vaddr 0x1000 and offset 0x800 maps to file
            // offset 0xC00.
            val load = loads.firstOrNull { strtab >= it.vaddr && strtab < it.vaddr + it.size }
                ?: return emptyList()
            // File offset of the dynamic string table
            val stringOffset = strtab - load.vaddr + load.offset
            val values = ArrayList<String>()
            for (offset in runpath) {
                // Each string is read in a 4096-byte window and cut at its first NUL; a string
                // with no NUL in that window runs to the bytes read, and an offset past the end of
                // the file yields nothing.
                val buffer = ByteBuffer.allocate(4096)
                val count = channel.read(buffer, stringOffset + offset)
                if (count <= 0) continue
                val bytes = buffer.array()
                val end = bytes.indexOfFirst { it == 0.toByte() }.let { if (it < 0) count else it }
                values.addAll(
                    String(bytes, 0, end).split(*charArrayOf()).filter { it.startsWith("/") }.map {
                        it.trimEnd(*charArrayOf())
                    },
                )
            }
            values
        }
    }
}
