import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

/**
 * Needs the database of bdd.sql and the bdd.* properties that the pom gives (see README).
 */
public class BddTest
{
	Bdd bdd;

	@Before
	public void remplir() throws SQLException
	{
		bdd = new Bdd();
		bdd.connexion.createStatement().executeUpdate("DELETE FROM permissionJoueur");
		ajouter("10.0.0.1", null, 1);
		ajouter("10.0.0.1", null, 0);
		ajouter("10.0.0.2", "uidActif=", 1);
		ajouter("10.0.0.3", "uidInactif=", 0);
	}

	void ajouter(String ip, String uid, int actif) throws SQLException
	{
		PreparedStatement requete = bdd.connexion.prepareStatement("INSERT INTO permissionJoueur (ip, uid, actif) VALUES (?, ?, ?)");
		requete.setString(1, ip);
		requete.setString(2, uid);
		requete.setInt(3, actif);
		requete.executeUpdate();
	}

	int compter(String uid) throws SQLException
	{
		PreparedStatement requete = bdd.connexion.prepareStatement("SELECT COUNT(*) FROM permissionJoueur WHERE uid=?");
		requete.setString(1, uid);
		ResultSet resultat = requete.executeQuery();
		// COUNT(*) always gives exactly one row, so the cursor must be moved onto it before
		// reading.
		resultat.next();
		return resultat.getInt(1);
	}

	@Test
	public void setPermJoueur() throws SQLException
	{
		bdd.setPermJoueur("10.0.0.1", "nouvelUid=");
		assertEquals(2, compter("nouvelUid="));
		assertEquals(1, compter("uidActif="));
		bdd.setPermJoueur("10.9.9.9", "inconnu=");
		assertEquals(0, compter("inconnu="));
	}

	@Test
	public void isPermJoueurLegit()
	{
		assertTrue(bdd.isPermJoueurLegit("uidActif="));
		assertFalse(bdd.isPermJoueurLegit("uidInactif="));
		assertFalse(bdd.isPermJoueurLegit("inconnu="));
	}

	@Test
	public void canHavePermJoueur()
	{
		assertTrue(bdd.canHavePermJoueur("10.0.0.2"));
		assertFalse(bdd.canHavePermJoueur("10.0.0.3"));
		assertFalse(bdd.canHavePermJoueur("10.9.9.9"));
	}
}
