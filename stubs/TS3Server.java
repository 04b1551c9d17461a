/*
 * Stand-in for the TeamSpeak 3 server's ServerQuery interface, not the server itself: it listens on
 * 127.0.0.1:10011, answers the commands the bot sends from its own clients and server groups, prints
 * each command it receives, and plays the users from lines on its standard input:
 *   group SGID NAME | join CLID DBID UID NICKNAME GROUPS | move CLID CID | msg CLID TEXT
 * Started from the project's root: java stubs/TS3Server.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TS3Server
{
	static final Map<Integer, Map<String, String>> clients = new TreeMap<Integer, Map<String, String>>();
	static final Map<Integer, String> groupes = new TreeMap<Integer, String>();
	static final List<PrintStream> connectes = Collections.synchronizedList(new ArrayList<PrintStream>());
	/** Each command received and answered, decoded, in order. */
	public static final List<String> commandes = Collections.synchronizedList(new ArrayList<String>());
	static int maxClients = 32;

	public static void main(String[] args) throws IOException
	{
		demarrer();
		System.out.println("ServerQuery stand-in on 127.0.0.1:10011");
		BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String ligne;
		while ((ligne = entree.readLine()) != null) {
			try {
				jouer(ligne);
			} catch (RuntimeException e) {
				System.out.println("? " + ligne + " (group SGID NAME | join CLID DBID UID NICKNAME GROUPS | move CLID CID | msg CLID TEXT)");
			}
		}
	}

	public static void demarrer() throws IOException
	{
		final ServerSocket serveur = new ServerSocket(10011, 50, InetAddress.getLoopbackAddress());
		Thread accueil = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = serveur.accept();
					new Thread(() -> servir(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		});
		accueil.setDaemon(true);
		accueil.start();
	}

	static void servir(Socket socket)
	{
		PrintStream sortie = null;
		try {
			sortie = new PrintStream(socket.getOutputStream(), true, "UTF-8");
			BufferedReader entree = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// The real server ends its lines with "\n\r"
			sortie.print("TS3\n\rWelcome to the TeamSpeak 3 ServerQuery interface (stand-in).\n\r");
			connectes.add(sortie);
			String ligne;
			while ((ligne = entree.readLine()) != null) {
				ligne = ligne.trim();
				if (ligne.isEmpty())
					continue;
				String commande = decoder(ligne);
				System.out.println("< " + commande);
				sortie.print(repondre(ligne.split(" ")));
				commandes.add(commande);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			connectes.remove(sortie);
		}
	}

	static synchronized String repondre(String[] mots)
	{
		Map<String, String> param = new HashMap<String, String>();
		for (String mot : mots) {
			String[] cleValeur = mot.split("=", 2);
			if (cleValeur.length == 2)
				param.put(cleValeur[0], decoder(cleValeur[1]));
		}
		List<Map<String, String>> resultat = new ArrayList<Map<String, String>>();
		switch (mots[0]) {
		// These commands are answered ok with their arguments ignored, including login, which the
		// real server refuses with an error for wrong credentials.
		case "login": case "use": case "clientupdate": case "clientmove": case "servernotifyregister":
		case "sendtextmessage": case "clientpoke":
			break;
		case "serverinfo":
			resultat.add(Collections.singletonMap("virtualserver_maxclients", "" + maxClients));
			break;
		case "clientlist":
			// Every client comes with the same fields whatever options are sent, whereas the real
			// server adds fields such as the unique identifier only when asked by -uid and the
			// like.
			resultat.addAll(clients.values());
			break;
		case "servergrouplist":
			for (Map.Entry<Integer, String> groupe : groupes.entrySet()) {
				Map<String, String> entree = new LinkedHashMap<String, String>();
				entree.put("sgid", "" + groupe.getKey());
				entree.put("name", groupe.getValue());
				resultat.add(entree);
			}
			break;
		case "clientkick":
			// The client is removed silently; the real server also sends notifyclientleftview to
			// the registered query clients.
			clients.remove(Integer.valueOf(param.get("clid")));
			break;
		case "servergroupaddclient":
			for (Map<String, String> client : clients.values())
				if (client.get("client_database_id").equals(param.get("cldbid")))
					client.put("client_servergroups", client.get("client_servergroups") + "," + param.get("sgid"));
			break;
		default:
			return "error id=256 msg=command\\snot\\sfound\n\r";
		}
		if (resultat.isEmpty() && mots[0].endsWith("list"))
			return "error id=1281 msg=database\\sempty\\sresult\\sset\n\r";
		StringBuilder reponse = new StringBuilder();
		for (Map<String, String> entree : resultat)
			reponse.append(reponse.length() == 0 ? "" : "|").append(encoder(entree));
		return (reponse.length() == 0 ? "" : reponse + "\n\r") + "error id=0 msg=ok\n\r";
	}

	/** One line of the standard input: changes the state and sends the event to the query clients. */
	public static synchronized void jouer(String ligne)
	{
		String[] mots = ligne.split(" ", ligne.startsWith("join") ? 6 : 3);
		Map<String, String> client = mots[0].equals("group") ? null : clients.get(Integer.valueOf(mots[1]));
		Map<String, String> evenement = new LinkedHashMap<String, String>();
		switch (mots[0]) {
		case "group":
			groupes.put(Integer.valueOf(mots[1]), mots[2]);
			return;
		case "join":
			client = new LinkedHashMap<String, String>();
			client.put("clid", mots[1]);
			client.put("cid", "1");
			client.put("client_database_id", mots[2]);
			client.put("client_nickname", mots[4]);
			client.put("client_type", "0");
			client.put("client_unique_identifier", mots[3]);
			client.put("client_servergroups", mots[5]);
			clients.put(Integer.valueOf(mots[1]), client);
			evenement.put("cfid", "0");
			evenement.put("ctid", "1");
			evenement.put("reasonid", "0");
			evenement.putAll(client);
			diffuser("notifycliententerview " + encoder(evenement));
			return;
		case "move":
			client.put("cid", mots[2]);
			evenement.put("ctid", mots[2]);
			evenement.put("reasonid", "0");
			evenement.put("clid", mots[1]);
			diffuser("notifyclientmoved " + encoder(evenement));
			return;
		case "msg":
			evenement.put("targetmode", "1");
			evenement.put("msg", mots[2]);
			evenement.put("invokerid", mots[1]);
			evenement.put("invokername", client.get("client_nickname"));
			evenement.put("invokeruid", client.get("client_unique_identifier"));
			diffuser("notifytextmessage " + encoder(evenement));
			return;
		default:
			throw new IllegalArgumentException(ligne);
		}
	}

	static void diffuser(String evenement)
	{
		synchronized (connectes) {
			// Events go to every connection, registered or not; the real server sends only the
			// events asked for with servernotifyregister.
			for (PrintStream sortie : connectes)
				sortie.print(evenement + "\n\r");
		}
	}

	static String encoder(Map<String, String> entree)
	{
		StringBuilder ligne = new StringBuilder();
		for (Map.Entry<String, String> cleValeur : entree.entrySet()) {
			String valeur = cleValeur.getValue().replace("\\", "\\\\").replace("/", "\\/").replace(" ", "\\s")
					.replace("|", "\\p").replace("\n", "\\n");
			ligne.append(ligne.length() == 0 ? "" : " ").append(cleValeur.getKey()).append("=").append(valeur);
		}
		return ligne.toString();
	}

	static String decoder(String texte)
	{
		StringBuilder resultat = new StringBuilder();
		for (int i = 0; i < texte.length(); i++) {
			char c = texte.charAt(i);
			if (c == '\\' && i + 1 < texte.length()) {
				c = texte.charAt(++i);
				int code = "spnrt".indexOf(c);
				if (code >= 0)
					c = " |\n\r\t".charAt(code);
			}
			resultat.append(c);
		}
		return resultat.toString();
	}
}
