package com.alsavo

import com.alsavo.uwb.OobMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ChatTest {
    private fun ourPolicy(policy: String) =
        app.getSharedPreferences("proximit", 0).edit().putString("chat_policy", policy).commit()

    private fun inbox(activity: MainActivity) = activity.proximity.threads.value["Pixel-7-beef"]?.messages.orEmpty().map { it.text }

    @Test
    fun conversationIsListedReadAndAnswered() {
        ourPolicy("open")
        val peer = Peer()
        val activity = launchWithPeer(peer, nick = "Bia", policy = "open").get()
        activity.tap("PAPOS")
        assertTrue(activity.texts.containsAll(listOf("Bia", "por perto — toque para começar a conversa")))
        peer.send(OobMessage.Chat("oi"))
        idle(300)
        assertTrue(activity.texts.containsAll(listOf("Bia", "oi", "1")))
        activity.tap("Bia")
        assertEquals(0, activity.proximity.threads.value[peer.name]!!.unread)
        activity.type("olá, Bia")
        activity.tap("Enviar")
        assertEquals("olá, Bia", peer.all<OobMessage.Chat>().single().text)
        val texts = activity.texts
        assertTrue(texts.toString(), texts.containsAll(listOf("oi", "olá, Bia")))
    }

    @Test
    fun policyChosenInConfigIsSavedSentAndFiltersInbound() {
        ourPolicy("open")
        val peer = Peer()
        val activity = launchWithPeer(peer).get()
        activity.tap("⚙️")
        activity.tap("Ninguém")
        assertEquals("off", app.getSharedPreferences("proximit", 0).getString("chat_policy", null))
        assertEquals("off", peer.all<OobMessage.Hello>().last().chatPolicy)
        peer.send(OobMessage.Chat("oi"))
        assertTrue(inbox(activity).isEmpty())
        activity.tap("Todos por perto")
        assertEquals("open", peer.all<OobMessage.Hello>().last().chatPolicy)
        peer.send(OobMessage.Chat("oi"))
        assertEquals(listOf("oi"), inbox(activity))
    }

    @Test
    fun weMayWriteOnlyAsThePeersPolicyAllows() {
        val peer = Peer()
        val activity = launchWithPeer(peer, nick = "Bia", policy = "wave").get()
        val proximity = activity.proximity
        val id = proximity.endpointOf(peer)
        proximity.sendChatTo(id, "antes")
        assertFalse(proximity.canMessage(id))
        activity.tap("PAPOS")
        activity.tap("Bia")
        assertTrue(activity.texts.contains("É preciso um aceno mútuo antes de conversar — acenem um para o outro."))
        proximity.setDevMode(true)
        assertTrue(proximity.canMessage(id))
        proximity.setDevMode(false)
        proximity.wave(id)
        peer.send(OobMessage.Wave)
        proximity.sendChatTo(id, "depois")
        peer.hello("Bia", policy = "off")
        assertFalse(proximity.canMessage(id))
        proximity.sendChatTo(id, "nunca")
        assertEquals(listOf("depois"), peer.all<OobMessage.Chat>().map { it.text })
        idle(300)
        assertTrue(activity.texts.contains("Bia não aceita mensagens."))
    }

    @Test
    fun inboundChatFollowsOurOwnPolicy() {
        val peer = Peer()
        val activity = launchWithPeer(peer, policy = "open").get()
        val proximity = activity.proximity
        val id = proximity.endpointOf(peer)
        peer.send(OobMessage.Chat("sem aceno"))
        proximity.setDevMode(true)
        peer.send(OobMessage.Chat("modo dev"))
        proximity.setDevMode(false)
        proximity.wave(id)
        peer.send(OobMessage.Wave)
        peer.send(OobMessage.Chat("com aceno"))
        proximity.setChatPolicy("off")
        peer.send(OobMessage.Chat("desligado"))
        assertEquals(listOf("modo dev", "com aceno"), inbox(activity))
        assertEquals(2, proximity.threads.value[peer.name]!!.unread)
    }
}
