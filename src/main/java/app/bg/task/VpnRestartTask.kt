package app.bg.task

import app.status.ServiceStatus
import net.syvavel.app.bg.VPNService
import net.syvavel.app.core.CoreBridge

class VpnRestartTask(private val service: VPNService) {
    suspend fun run() {
        val status = service.status
        // Does nothing unless the status equals Started.
        if (status.value == ServiceStatus.Started) {
            service.networkMonitor.stop()

            // Gọi stopTun() TRƯỚC KHI đưa status về Starting
            synchronized(service.tunLock) {
                if (service.tunEstablished) {
                    CoreBridge.stopTun()
                    service.tunEstablished = false
                }
            }

            // Đặt status = Starting; tài nguyên TUN đã được dọn dẹp ở trên
            status.value = ServiceStatus.Starting

            // Khởi động lại
            service.startInternal()
        }
    }
}
