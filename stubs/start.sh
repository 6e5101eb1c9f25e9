#!/usr/bin/env bash
# Starts on this machine what the tests and the starts need: MariaDB (Debian's package, installed
# when missing) with the database, user and schema that square.json names; S3Proxy, the stand-in
# for Amazon S3 (stubs/pom.xml, stubs/s3proxy.conf); ApiServer.java, the stand-in for the API.
# What is already running is left as it is.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run/s3/square

wait_port() {
  for _ in $(seq 1 120); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 1
  done
  echo "nothing answers on port $1" >&2
  return 1
}

if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb-admin ping --silent >/dev/null 2>&1 || service mariadb start >/dev/null
wait_port 3306
read -r db user password < <(python3 -c '
import json, re
d = json.load(open("../square.json"))["database"]
print(re.search(r"/(\w+)(\?|$)", d["url"]).group(1), d["user"], d["password"])')
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
SQL
mariadb -uroot "$db" < ../web/WEB-INF/square/schema.sql

if ! (exec 3<>/dev/tcp/127.0.0.1/8092) 2>/dev/null; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=run/classpath.txt
  nohup java -cp "$(cat run/classpath.txt)" org.gaul.s3proxy.Main --properties s3proxy.conf > run/s3proxy.log 2>&1 &
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/8091) 2>/dev/null; then
  nohup java ApiServer.java 8091 > run/api.log 2>&1 &
fi
wait_port 8092
wait_port 8091
