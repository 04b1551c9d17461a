-- Base du bot : la table permissionJoueur lue et écrite par Bdd.java
CREATE DATABASE IF NOT EXISTS ts3bottest;
USE ts3bottest;
CREATE TABLE IF NOT EXISTS permissionJoueur (
	ip VARCHAR(45) NOT NULL,
	uid VARCHAR(64),
	actif TINYINT(1) NOT NULL DEFAULT 0
);
