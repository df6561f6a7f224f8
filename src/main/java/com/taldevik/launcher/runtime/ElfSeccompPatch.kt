/*
 * Rewrites AArch64 ELF code so that set_robust_list system calls become no-ops, clone3 and rseq
 * calls return ENOSYS, and some termios ioctl requests built by a movz/movk pair shrink to a
 * single movz. patch walks the program headers, scans each executable PT_LOAD range word by word,
 * and counts each rewrite. patchFile runs patch on a file's bytes and writes the result back only
 * when at least one word changed.
 */
package com.taldevik.launcher.runtime

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ElfSeccompPatch {
    private const val WINDOW   = 16
    private const val MOV_X8_SET_ROBUST_LIST = 0xd2800c68.toInt()
    private const val MOV_X8_CLONE3 = 0xd2803668.toInt()
    private const val MOV_X8_RSEQ = 0xd28024a8.toInt()
    private const val MOV_X0_ENOSYS = 0x928004a0.toInt()
    private const val SVC = 0xd4000001.toInt()
    private const val NOP = 0xd503201f.toInt()

    fun patch(data: ByteArray): Int {
        // Returns 0 unless the data holds at least 64 bytes, starts with 0x7f and 'E', and is
        // marked 64-bit (byte 4 is 2) and little-endian (byte 5 is 1).
        if (data.size < 64
            || data[0] != 0x7f.toByte() || data[1] != 'E'.code.toByte()
            || data[4] != 2.toByte() || data[5] != 1.toByte()) return 0
        val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // Only AArch64 binaries are handled
        if (bb.getShort(18).toInt() != 183) return 0
        val phoff = bb.getLong(32).toInt()
        val phentsize = bb.getShort(54).toInt() and 0xffff
        val phnum = bb.getShort(56).toInt() and 0xffff
        var patched = 0
        for (n in 0 until phnum) {
            val p = phoff + n * phentsize
            // A header that would run past the array stops the walk, because later headers lie
            // further out.
            if (p + 56 > data.size) break
            // Scan only executable PT_LOAD segments
            if (bb.getInt(p) != 1 || (bb.getInt(p + 4) and 1) == 0) continue
            val vaddr = bb.getLong(p + 8).toInt()
            // Rounds up to a word boundary, so 0x1001 becomes 0x1004. end is rounded down, so only
            // whole instructions are read.
            val off = (vaddr + 3) and 3.inv()
            val memsz = bb.getLong(p + 32).toInt()
            val end = minOf(data.size, vaddr + memsz) and 3.inv()
            var i = off
            while (i + 4 <= end) {
                val next = i + 4
                // A termios rewrite wins at this word, and the svc search is skipped for it.
                if (patchTermiosRequest(bb, i, end)) {
                    patched++
                    i = next
                    continue
                }
                val replacement = when (bb.getInt(i)) {
                    MOV_X8_SET_ROBUST_LIST -> NOP
                    MOV_X8_CLONE3, MOV_X8_RSEQ -> MOV_X0_ENOSYS
                    else -> null
                }
                if (replacement != null) {
                    // Replace the following svc, unless x8 is reassigned first
                    val limit = minOf(end, i + WINDOW * 4 + 4)
                    var j = i + 4
                    while (j < limit) {
                        val w = bb.getInt(j)
                        if (w == SVC) {
                            bb.putInt(j, replacement); patched++; break
                        }
                        if (w == MOV_X0_ENOSYS || (w and 0x1f) == 8) break
                        j += 4
                    }
                }
                i = next
            }
        }
        return patched
    }

    // Rewrites a movz/movk pair building a 32-bit termios ioctl request into the plain request
    private fun patchTermiosRequest(bb: ByteBuffer, i: Int, end: Int): Boolean {
        val move = bb.getInt(i)
        // The mask drops bit 31 and the immediate and register fields. Only a movz with shift
        // zero, in either width, matches.
        if ((move and 0x7fe00000) != 0x52800000) return false
        val request = (move ushr 5) and 0xffff
        val requestRegister = move and 0x1f
        // Only immediates from 0x542a to 0x542d are rewritten.
        if (request !in 0x542a..0x542d) return false
        var j = i + 4
        while (j < minOf(end, i + 20)) {
            val formatting = bb.getInt(j)
            // The upper half must come from a movk with shift 16 into the same register.
            if ((formatting and 0x7fe00000) == 0x72a00000 &&
                (formatting and 0x1f) == requestRegister
            ) {
                val narrowedRequest = when ((formatting ushr 5) and 0xffff) {
                    0x402c -> {
                        if (request == 0x542a) return false
                        // For example, 0x542b with upper half 0x402c becomes 0x5402.
                        request - 0x29
                    }
                    0x802c -> {
                        if (request != 0x542a) return false
                        0x5401
                    }
                    else -> return false
                }
                // Puts the 16-bit immediate in bits 5 to 20 and keeps the opcode and register
                // bits. The movz then loads the narrowed value by itself, and the movk is replaced
                // with a NOP.
                val encoded = ((narrowedRequest shl 5) and 0x1fffe0) or requestRegister
                bb.putInt(i, (move and 0x1fffff.inv()) or encoded)
                bb.putInt(j, NOP)
                return true
            }
            // If the register shows up in any common operand field before the movk, the rewrite is
            // abandoned.
            val consumesRequest = intArrayOf(0, 5, 10, 16).any { shift ->
                ((formatting ushr shift) and 0x1f) == requestRegister
            }
            if (consumesRequest) return false
            j += 4
        }
        return false
    }

    @Throws(IOException::class)
    fun patchFile(path: File): Int {
        val file = path.canonicalFile
        if (!file.isFile) return 0
        val bytes = file.readBytes()
        val count = patch(bytes)
        // If nothing was patched, the file on disk is left untouched.
        if (count == 0) return 0
        // The temp file sits in the same directory as the target, so renameTo swaps it in on the
        // same filesystem. If the rename fails, the temp file is deleted and the error is raised.
        val temp = File(file.parentFile, ".${file.name}.seccomp")
        temp.writeBytes(bytes)
        // Passing false for ownerOnly grants execute and read permission to all users.
        temp.setExecutable(true, false)
        temp.setReadable(true, false)
        if (!temp.renameTo(file)) {
            temp.delete()
            throw java.io.IOException("could not replace ${file.path}")
        }
        return count
    }
}
