import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bot against the ServerQuery stand-in (stubs/TS3Server.java), with the shipped config.conf.
 */
public class BotTS3Test
{
	static BotTS3 bot;

	@BeforeClass
	public static void demarrer() throws Exception
	{
		TS3Server.demarrer();
		TS3Server.jouer("group 202 Invité");
		TS3Server.jouer("group 208 SAS validé");
		// Present before the start, so in the bot's snapshot
		TS3Server.jouer("join 1 11 uidKick= Kick 202");
		TS3Server.jouer("join 2 12 uidAjout= Ajout 202");
		TS3Server.jouer("join 3 13 uidMembre= Membre 8,205");
		TS3Server.jouer("join 4 14 maitre1AAAAAAAAAAAAAAAAAAAA= Maitre 8");
		bot = new BotTS3();
	}

	/** Waits, at most 10 s, for a command answered by the stand-in from index depart on; returns its index. */
	static int attendre(int depart, String debut) throws InterruptedException
	{
		// 200 tries of 50 ms give the 10 s limit.
		for (int essai = 0; essai < 200; essai++) {
			synchronized (TS3Server.commandes) {
				for (int i = depart; i < TS3Server.commandes.size(); i++)
					if (TS3Server.commandes.get(i).startsWith(debut))
						return i;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no command " + debut);
	}

	/** Plays the line, then waits for the clientlist with which the bot takes its event. */
	static int jouer(String ligne) throws InterruptedException
	{
		int depart = TS3Server.commandes.size();
		TS3Server.jouer(ligne);
		return attendre(depart, "clientlist");
	}

	static int compter(int depart, String debut)
	{
		int nombre = 0;
		synchronized (TS3Server.commandes) {
			for (String commande : TS3Server.commandes.subList(depart, TS3Server.commandes.size()))
				if (commande.startsWith(debut))
					nombre++;
		}
		return nombre;
	}

	@Test
	public void demarrage() throws Exception
	{
		// The first clientlist ends the start sequence; every command from index 0 up to it must
		// match this text in order.
		int snapshot = attendre(0, "clientlist");
		assertEquals("login serveradmin motdepasse\nuse port=9987\nclientupdate client_nickname=BotTS3\nclientmove clid=0 cid=1\n"
				+ "servernotifyregister event=server\nservernotifyregister event=textserver\nservernotifyregister event=channel id=0\n"
				+ "servernotifyregister event=textchannel id=0\nservernotifyregister event=textprivate\nservernotifyregister event=tokenused\n"
				+ "serverinfo\nclientlist -uid -away -voice -times -groups -info -icon -country -ip",
				String.join("\n", TS3Server.commandes.subList(0, snapshot + 1)));
		assertEquals(Integer.valueOf(1), bot.listClientsOnline.get(4));
	}

	@Test
	public void bienvenue() throws Exception
	{
		int depart = TS3Server.commandes.size();
		jouer("join 20 30 uidAutre= Autre 8");
		TS3Server.jouer("join 21 31 uidInvite= Invite 8,202");
		attendre(depart, "sendtextmessage targetmode=1 target=21 msg=\n\n[color=#2980b9]Bienvenue sur [b]Serveur Aurore[/b]");
		// Client 20 has only group 8, so the welcome is expected only for 21, which holds group
		// 202.
		assertEquals(0, compter(depart, "sendtextmessage targetmode=1 target=20 "));
	}

	@Test
	public void sas() throws Exception
	{
		int depart = TS3Server.commandes.size();
		// Kick has only group 202 and enters 1236 directly, so a poke and then a kick are
		// expected.
		jouer("move 1 1236");
		attendre(depart, "clientpoke clid=1 msg=Merci de passer par le SAS");
		attendre(depart, "clientkick reasonid=5 reasonmsg=Merci de passer par le SAS clid=1");
		jouer("move 3 1246");
		jouer("move 3 1236");
		jouer("move 2 1246");
		jouer("move 2 1236");
		// Of the two who pass through 1246 before 1236, only Ajout (database id 12, group 202) is
		// expected to receive group 208; Membre, already in 205, gets none, as the count below
		// confirms.
		attendre(depart, "servergroupaddclient sgid=208 cldbid=12");
		// Joined after the start, then straight into 1236
		jouer("join 22 32 uidTard= Tard 8");
		jouer("move 22 1236");
		attendre(depart, "clientkick reasonid=5 reasonmsg=Merci de passer par le SAS clid=22");
		assertEquals(1, compter(depart, "servergroupaddclient"));
		assertEquals(2, compter(depart, "clientkick"));
	}

	@Test
	public void commandesTexte() throws Exception
	{
		int depart = TS3Server.commandes.size();
		String aide = "sendtextmessage targetmode=1 target=4 msg=Voici les commandes disponibles :\n !botinfo";
		String info = "sendtextmessage targetmode=1 target=4 msg=Bot codé par Lucien pour Serveur Aurore.\n\nVersion 1.0.";
		jouer("msg 4 !bot");
		int premiere = attendre(depart, aide);
		jouer("msg 4 !bothelp");
		// Searching from premiere + 1 requires a second help message.
		attendre(premiere + 1, aide);
		int autre = jouer("msg 4 bonjour");
		jouer("msg 4  !botinfo ");
		attendre(autre, info);
		// Exactly one message since bonjour, so the greeting gets no reply.
		assertEquals(1, compter(autre, "sendtextmessage"));
	}

	@Test
	public void groupeParId() throws Exception
	{
		assertEquals("Invité", bot.GetGroupNameByID(202));
	}
}
