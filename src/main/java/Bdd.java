/*
 * Wraps a MySQL JDBC connection that the constructor opens once from system properties with
 * fallbacks, and answers permission queries on the permissionJoueur table with parameterized
 * statements. setPermJoueur writes a uid onto the rows matched by IP. isPermJoueurLegit and
 * canHavePermJoueur count active rows by uid or by ip and report whether the count is positive.
 * Each method catches SQLException and prints it, and the two checks return false on a failure,
 * just as they do for a negative answer.
 */
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.Statement;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Bdd {
	/**
	 * Created from connexion in the constructor, but the query methods here prepare their own
	 * statements on connexion.
	 */
	Statement statement = null;
	Connection connexion = null;
	
	public Bdd(){
        // Each setting comes from a -D system property and falls back to the literal default when
        // that property is absent.
        String url = System.getProperty("bdd.url", "jdbc:mysql://db.example:3306/ts3bottest");
        String utilisateur = System.getProperty("bdd.utilisateur", "DB_USER");
        String motDePasse = System.getProperty("bdd.motDePasse", "DB_PASSWORD");
        
        // A failed connection is printed, and connexion stays null when createStatement is
        // reached.
        try {
            connexion = (Connection) DriverManager.getConnection( url, utilisateur, motDePasse );
        } catch ( SQLException e ) {
			e.printStackTrace();
        }
        
        try {
            statement = (Statement) connexion.createStatement();
        } catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void setPermJoueur(String IP, String UID){
		// Updates every row whose IP matches, which may be none or several; try-with-resources
		// closes the statement even when the update fails.
		try (PreparedStatement requete = connexion.prepareStatement(
					"UPDATE permissionJoueur SET uid=?" + 
							" WHERE IP=?")) {
			requete.setString(1, UID);
			requete.setString(2, IP);
			requete.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isPermJoueurLegit(String UID){
		try (PreparedStatement requete = connexion.prepareStatement( "SELECT COUNT(*) AS nb FROM permissionJoueur WHERE actif=1 AND uid=?" )) {
		    requete.setString(1, UID);
		    // The result set closes along with its statement when the try block exits.
		    ResultSet resultat = requete.executeQuery();
		    Integer nbCol = 0;
		    // COUNT(*) yields exactly one row, so the loop runs once and nbCol holds the count;
		    // zero matching rows gives false.
		    while ( resultat.next() ) {
		    	nbCol = resultat.getInt("nb");
		    }
		    if(nbCol <= 0)
		    	return false;
		    else
		    	return true;
		} catch ( SQLException e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean canHavePermJoueur(String IP){
		// Filters on active rows by ip, where the previous method filters by uid, so one answers
		// by address and the other by identity.
		try (PreparedStatement requete = connexion.prepareStatement( "SELECT COUNT(*) AS nb FROM permissionJoueur WHERE actif=1 AND ip=?" )) {
		    requete.setString(1, IP);
		    ResultSet resultat = requete.executeQuery();
		    Integer nbCol = 0;
		    while ( resultat.next() ) {
		    	nbCol = resultat.getInt("nb");
		    }
		    if(nbCol > 0)
		    	return true;
		    else
		    	return false;
		} catch ( SQLException e ) {
			e.printStackTrace();
			return false;
		}
	}
	
}
