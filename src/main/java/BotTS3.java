/*
 * Runs a TeamSpeak 3 ServerQuery bot. The constructor reads key=value settings from config.conf,
 * then connects, logs in and registers a listener whose callbacks carry the bot's later behavior.
 * A map from client id to channel id, seeded from the full client list and updated on joins and
 * moves, lets the move handler compare where a client came from with where it is going. Moving
 * into channel 1236 straight from 1246 can add server group 208, while entering 1236 from anywhere
 * else brings a poke and a kick. Chat commands get fixed private replies.
 */
import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;
import com.github.theholywaffle.teamspeak3.api.event.ChannelCreateEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDeletedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelDescriptionEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ChannelPasswordChangedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientJoinEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientLeaveEvent;
import com.github.theholywaffle.teamspeak3.api.event.ClientMovedEvent;
import com.github.theholywaffle.teamspeak3.api.event.PrivilegeKeyUsedEvent;
import com.github.theholywaffle.teamspeak3.api.event.ServerEditedEvent;
import com.github.theholywaffle.teamspeak3.api.event.TS3Listener;
import com.github.theholywaffle.teamspeak3.api.event.TextMessageEvent;
import com.github.theholywaffle.teamspeak3.api.wrapper.Client;
import com.github.theholywaffle.teamspeak3.api.wrapper.ServerGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class BotTS3
{
	static Bdd baseSQL = null;
	
	public static void main(final String[] args)
	{
		new BotTS3();
	}

	/**
	 * Held for the bot's lifetime; api is taken from it after connect and carries every later
	 * server call.
	 */
	private final TS3Query query;
	TS3Api api = null;
	/**
	 * Client id to the last channel id recorded for it; the move handler reads the previous
	 * channel here before overwriting it.
	 */
	Map<Integer, Integer> listClientsOnline = new HashMap<Integer,Integer>(1);

	/**
	 * Fetches every server group on each call and indexes them by id to pick out a single name.
	 */
	public String GetGroupNameByID(Integer groupID)
	{
		// Get all server groups at once
		List<ServerGroup> groups = api.getServerGroups();

		// Store the groups in a map for faster access
		Map<Integer, ServerGroup> groupsMap = new HashMap<Integer, ServerGroup>(groups.size());
		for (ServerGroup group : groups) {
		    groupsMap.put(group.getId(), group);
		}
		
		ServerGroup group = groupsMap.get(groupID);
		return group.getName();
	}
	
	public void buildListClients(){
		listClientsOnline.clear();
		// The new map is sized from the server's maximum client count and then filled with each
		// connected client's current channel.
		listClientsOnline = new HashMap<Integer, Integer>(api.getServerInfo().getMaxClients());
		List<Client> clientsList = api.getClients();
	    for (Client client : clientsList) {
	    	listClientsOnline.put(client.getId(), client.getChannelId());
	    }
	}

	/**
	 * Queries the full client list on every call and returns null when no connected client has the
	 * id.
	 */
	public Client GetClientByID(Integer ID)
	{
		List<Client> clients = api.getClients();
		Map<Integer, Client> clientMap = new HashMap<Integer, Client>(clients.size());
	    for (Client client : clients) {
	    	clientMap.put(client.getId(), client);
	    }
		return clientMap.get(ID);
	}

	public BotTS3()
	{
		FileInputStream fis = null;
		String ts3_ip = null;
		String ts3_bot_name = null;
		String ts3_serverquery_password = null;
		String ts3_serverquery_login = null;
		Integer ts3_port = null;
		Integer ts3_bot_channel = null;
		
		ArrayList<String> ts3_masters = new ArrayList<String>();
		
		try {
			//On charge la configuration
			fis = new FileInputStream(new File("config.conf"));
			// Decodes the file as UTF-8 line by line; lines starting with # are skipped as
			// comments.
			InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				if(!line.startsWith("#")){
					String[] value = line.split("=");
					// Recompose la valeur après la clé en remettant les "="
					String valueFinale = "";
					Integer partIndex = 0;
					// Each part after the key is appended with a trailing =, so for
					// ts3_masters=a=b the parts are ts3_masters, a and b, and valueFinale becomes
					// a=b= ; only ts3_masters uses it, while the other keys take value[1] alone.
					for (String part : value) {
						if(partIndex != 0)
							valueFinale += part+"=";
						partIndex++;
					}
					
					// Keys match exactly and case-sensitively, and unknown keys are ignored; a
					// repeated scalar key keeps its last value, while repeated ts3_masters lines
					// append.
					if(value[0].equals("ts3_ip")) {
						ts3_ip = value[1];
					} else if(value[0].equals("ts3_port")) {
						// Integer.parseInt throws NumberFormatException on a non-numeric value,
						// and neither catch below handles it, so construction stops.
						ts3_port = Integer.parseInt(value[1]);
					} else if(value[0].equals("ts3_serverquery_login")) {
						ts3_serverquery_login = value[1];
					} else if(value[0].equals("ts3_serverquery_password")) {
						ts3_serverquery_password = value[1];
					} else if(value[0].equals("ts3_bot_name")) {
						ts3_bot_name = value[1];
					} else if(value[0].equals("ts3_bot_channel")) {
						ts3_bot_channel = Integer.parseInt(value[1]);
					} else if(value[0].equals("ts3_masters")) {
						// Entries are kept as written, spaces included, and are later compared
						// with the invoker's unique id through contains.
						String[] masterList = valueFinale.split(",");
						System.out.println(valueFinale);
						for(String master : masterList) {
							System.out.println(master);
							ts3_masters.add(master);
						}
					}
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Only the underlying stream is closed, which releases the file whether reading
			// succeeded or failed.
			try {
				if(fis != null)
					fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		final TS3Config config = new TS3Config();
		config.setHost(ts3_ip);
		// Sets the library's logging to its most verbose level.
		config.setDebugLevel(Level.ALL);
		query = new TS3Query(config);
		// The order matters: the query must connect and log in before a virtual server is
		// selected, and the nickname, channel move and event registration act on the selected
		// server.
		query.connect();
		api = query.getApi();
		api.login(ts3_serverquery_login, ts3_serverquery_password);
		api.selectVirtualServerByPort(ts3_port);
		api.setNickname(ts3_bot_name);
		api.moveQuery(ts3_bot_channel); // Déplacer le bot sur un canal
		api.registerAllEvents();

		// The snapshot lets moves by clients who were already online be checked against their
		// current channel.
		buildListClients();

		// Only the join, move and text message callbacks act; the rest are left empty.
		api.addTS3Listeners(new TS3Listener(){
			@Override
			public void onChannelCreate(ChannelCreateEvent arg0) {
				
			}

			@Override
			public void onChannelDeleted(ChannelDeletedEvent arg0) {
				
			}

			@Override
			public void onChannelDescriptionChanged(ChannelDescriptionEditedEvent arg0) {
				
			}

			@Override
			public void onChannelEdit(ChannelEditedEvent arg0) {
				
			}

			@Override
			public void onChannelMoved(ChannelMovedEvent arg0) {
				
			}
			@Override
			public void onChannelPasswordChanged(ChannelPasswordChangedEvent arg0) {
				
			}
			@Override
			public void onClientJoin(ClientJoinEvent arg0) {
				Client clientWhoJoin = GetClientByID(arg0.getClientId());
				// Recorded on join, so its first move is already checked.
				listClientsOnline.put(clientWhoJoin.getId(), clientWhoJoin.getChannelId());
				// Only members of server group 202 get the welcome message.
				if(clientWhoJoin.isInServerGroup(202)){
					api.sendPrivateMessage(clientWhoJoin.getId(), "\n\n[color=#2980b9]Bienvenue sur [b]Serveur Aurore[/b][/color]\n\nAfin d'avoir vos droits sur teamspeak, connectez vous en jeu en n'oubliant pas de passer par le SAS Task Force Radio.\nPour tout problème, n'hésitez pas à aller dans un des channels en bas. Bon jeu.");
				}
				
			}

			// Leaving clients keep their entry in listClientsOnline.
			@Override
			public void onClientLeave(ClientLeaveEvent arg0) {
				
			}

			@Override
			public void onClientMoved(ClientMovedEvent arg0) {
				// The channel stored at the end comes from this fresh lookup, taken when the event
				// is handled.
				Client clientWhoMoved = GetClientByID(arg0.getClientId());
				// Clients missing from both the snapshot and the joins skip the checks but are
				// recorded below, so their next move is checked.
				if(listClientsOnline.containsKey(clientWhoMoved.getId())){
					Integer lastChanID = listClientsOnline.get(clientWhoMoved.getId());
					Integer goToChan = arg0.getTargetChannelId();
					// Entering 1236 from any channel other than 1246 gets a poke and a kick; each
					// Integer is unboxed for the comparison with the int literal.
					if(goToChan == 1236 && lastChanID != 1246){
						api.pokeClient(clientWhoMoved.getId(), "Merci de passer par le SAS");
						api.kickClientFromServer("Merci de passer par le SAS", clientWhoMoved);
					}else if(goToChan == 1236 && lastChanID == 1246 && (!clientWhoMoved.isInServerGroup(208) && !clientWhoMoved.isInServerGroup(200) && !clientWhoMoved.isInServerGroup(204) && !clientWhoMoved.isInServerGroup(205) && !clientWhoMoved.isInServerGroup(206) && !clientWhoMoved.isInServerGroup(207))){
						// addClientToServerGroup takes the database id rather than the session id
						// that getId returns.
						api.addClientToServerGroup(208, clientWhoMoved.getDatabaseId());
					}
				}
				// Stored only after the checks, so those checks compare against the previous
				// channel.
				listClientsOnline.put(clientWhoMoved.getId(), clientWhoMoved.getChannelId());
				
			}

			@Override
			public void onPrivilegeKeyUsed(PrivilegeKeyUsedEvent arg0) {
				
			}

			@Override
			public void onServerEdit(ServerEditedEvent arg0) {
				
			}

			@Override
			public void onTextMessage(TextMessageEvent e) {
				GetClientByID(e.getInvokerId());
				// The message is trimmed and then matched exactly, so a wrong case or extra words
				// do not match; masters and other users receive the same help text.
				if(e.getMessage().trim().equals("!bothelp") || e.getMessage().trim().equals("!bot")){
					if(ts3_masters.contains(e.getInvokerUniqueId())){
						api.sendPrivateMessage(e.getInvokerId(), "Voici les commandes disponibles :\n !botinfo");
					}else{
						api.sendPrivateMessage(e.getInvokerId(), "Voici les commandes disponibles :\n !botinfo");
					}
				}
				// Any user, master or not, gets this info reply.
				if(e.getMessage().trim().equals("!botinfo")){
					api.sendPrivateMessage(e.getInvokerId(), "Bot codé par Lucien pour Serveur Aurore.\n\nVersion 1.0.");
				}
			}
			
		});	
	}
}
