#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it, and creates the databases
# (gallery for the service, gallery_test for the tests) and the user that application.yml names.
# Safe to run twice.
set -euo pipefail
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO="sudo"
if [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y mariadb-server
fi
if ! $SUDO mysqladmin ping --silent 2>/dev/null; then
  $SUDO service mariadb start
fi
$SUDO mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS gallery CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS gallery_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'gallery'@'localhost' IDENTIFIED BY 'gallery';
CREATE USER IF NOT EXISTS 'gallery'@'127.0.0.1' IDENTIFIED BY 'gallery';
GRANT ALL ON gallery.* TO 'gallery'@'localhost';
GRANT ALL ON gallery_test.* TO 'gallery'@'localhost';
GRANT ALL ON gallery.* TO 'gallery'@'127.0.0.1';
GRANT ALL ON gallery_test.* TO 'gallery'@'127.0.0.1';
SQL
