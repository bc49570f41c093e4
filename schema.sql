-- Database del programma: mariadb < schema.sql (rieseguirlo non cambia i dati)
CREATE DATABASE IF NOT EXISTS zigbee;

-- Utente del programma, lo stesso di config.properties
CREATE USER IF NOT EXISTS 'zigbee'@'localhost' IDENTIFIED BY 'zigbee';
CREATE USER IF NOT EXISTS 'zigbee'@'127.0.0.1' IDENTIFIED BY 'zigbee';
GRANT ALL PRIVILEGES ON zigbee.* TO 'zigbee'@'localhost';
GRANT ALL PRIVILEGES ON zigbee.* TO 'zigbee'@'127.0.0.1';

USE zigbee;

-- Una sola riga: gateway, posta e flag ("1" o "0")
CREATE TABLE IF NOT EXISTS zigbee_configurazioneGenerale (
	internalipaddress VARCHAR(64) NULL,
	internalport VARCHAR(8) NULL,
	macaddress VARCHAR(64) NULL,
	publicipaddress VARCHAR(64) NULL,
	api_key VARCHAR(128) NULL,
	mail_username VARCHAR(255) NULL,
	mail_password VARCHAR(255) NULL,
	mail_host VARCHAR(255) NULL,
	mail_smtp_port VARCHAR(8) NULL,
	mail_smtp_auth VARCHAR(8) NULL,
	mail_to VARCHAR(255) NULL,
	mail_from VARCHAR(255) NULL,
	nome_azienda VARCHAR(255) NULL,
	mail_info CHAR(1) NOT NULL DEFAULT '0',
	mail_warning CHAR(1) NOT NULL DEFAULT '0',
	mail_error CHAR(1) NOT NULL DEFAULT '0',
	mail_start CHAR(1) NOT NULL DEFAULT '0',
	refresh_program CHAR(1) NOT NULL DEFAULT '0',
	mail_general CHAR(1) NOT NULL DEFAULT '0',
	debug_program CHAR(1) NOT NULL DEFAULT '0'
);

-- Gateway a NULL: al primo avvio il programma fa discovery e pairing
INSERT INTO zigbee_configurazioneGenerale (mail_info)
	SELECT '0' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM zigbee_configurazioneGenerale);

-- Dispositivi letti dal deCONZ; stato_manuale: 1 acceso a mano, 0 spento a mano, NULL automatico
CREATE TABLE IF NOT EXISTS zigbee_configurazioneDispositivo (
	id_dispositivo VARCHAR(16) NOT NULL,
	nome_dispositivo VARCHAR(255) NOT NULL,
	tipo_dispositivo VARCHAR(16) NOT NULL,
	tipo_iot VARCHAR(16) NOT NULL,
	stato VARCHAR(8) NULL,
	info VARCHAR(255) NULL,
	stato_manuale TINYINT NULL,
	Posizione VARCHAR(255) NULL,
	UNIQUE KEY dispositivo (id_dispositivo, tipo_dispositivo)
);

-- Ambienti, ciascuno con la sua logica; attivo "1" o "0"
CREATE TABLE IF NOT EXISTS zigbee_configurazioneAmbiente (
	id INT AUTO_INCREMENT PRIMARY KEY,
	nomeAmbiente VARCHAR(255) NOT NULL,
	nomeLogica VARCHAR(64) NOT NULL,
	attivo CHAR(1) NOT NULL DEFAULT '1'
);

-- Configurazione di ogni ambiente: dispositivi (<tipo>-<nome>) e parametri, una chiave per riga
CREATE TABLE IF NOT EXISTS zigbee_configurazioneAmbienteDispositivo (
	id INT AUTO_INCREMENT PRIMARY KEY,
	ext_id_ambiente INT NOT NULL,
	chiave VARCHAR(64) NOT NULL,
	valore VARCHAR(255) NULL
);

-- Fasce di accensione degli ambienti InterruttoreTemporizzato
CREATE TABLE IF NOT EXISTS interruttoreTemporizzato_orariAttivazione (
	id INT AUTO_INCREMENT PRIMARY KEY,
	id_ambiente INT NOT NULL,
	data_giorno DATE NULL,
	data_start DATETIME NOT NULL,
	data_stop DATETIME NOT NULL,
	ordinamento INT NOT NULL DEFAULT 0
);
