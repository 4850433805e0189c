/*
 * Each alarm screen preview carries the IDE's preview annotation, so the preview pane renders it.
 */
package com.example.ui.previews.family

import org.junit.Assert.assertEquals
import org.junit.Test
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class AlarmScreensPreviewTest {
    @Test
    fun everyAlarmScreenPreviewIsMarkedAsAPreview() {
        // The annotation is kept in the class file only, so it is read from the bytecode.
        val marked = mutableSetOf<String>()
        val bytes = javaClass.classLoader.getResourceAsStream("com/example/ui/previews/family/AlarmScreensPreviewKt.class")!!.readBytes()
        ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
            override fun visitMethod(access: Int, name: String, desc: String, sig: String?, exc: Array<String>?): MethodVisitor =
                object : MethodVisitor(Opcodes.ASM9) {
                    override fun visitAnnotation(annotation: String, visible: Boolean): AnnotationVisitor? {
                        if (annotation == "Landroidx/compose/ui/tooling/preview/Preview;") marked += name
                        return null
                    }
                }
        }, 0)
        assertEquals(
            setOf("FamilyHealthAlarmRingingScreenPreview", "CallAlarmScreenPreview", "MemeAlarmScreenPreview", "VideoAlarmScreenPreview"),
            marked
        )
    }
}
