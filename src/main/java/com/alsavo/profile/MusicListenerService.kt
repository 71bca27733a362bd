package com.alsavo.profile

import android.service.notification.NotificationListenerService

/**
 * Implementação vazia: não trata nenhuma notificação.
 */
class MusicListenerService : NotificationListenerService()
