/*
 * The host's part of Android's APK signature check, which Robolectric can't run as it stands, so
 * that getPackageArchiveInfo with GET_SIGNING_CERTIFICATES verifies a signed update file with the
 * framework's own v2/v3 code and reports its signers. robolectric.properties names both shadows.
 */
package com.tornetec.vpn.host

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * On a phone the framework maps each stretch of the APK with Os.mmap into one of libcore's
 * DirectByteBuffers, which the JVM can't build; this reads the same stretch of the same file.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var realSource: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(realSource, "mFd")
        val start = ReflectionHelpers.getField<Long>(realSource, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
        buffer.flip()
        ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
    }
}

/**
 * Robolectric's SigningInfo answers only the signers that a test sets on it; this one answers, when
 * none are set, the signers that the framework found in the APK, as Android's own SigningInfo does.
 */
@Implements(SigningInfo::class)
class ShadowVerifiedSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var realInfo: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: realInfo.signingDetails?.signatures
}
