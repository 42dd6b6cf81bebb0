#!/usr/bin/env bash
# Starts (or stops) the hosts these machines lack, on loopback, for the relay to work against:
#   127.0.0.1  the policy-server stand-in (stub.PolicyServer; DNS 53, HTTP 80, HTTPS 443), rules in DIR/rules.txt
#   127.0.0.3  dnsmasq, the local DNS server (local_dns)
#   127.0.0.5  dnsmasq, the bypass DNS server (bypass_dns)
#   127.0.0.4  dnsdist, DNS over HTTPS at https://127.0.0.4/dns-query, forwarding to 127.0.0.3
# TLS keys are made here at run time; the relay's JVM trusts them with
#   -Djavax.net.ssl.trustStore=DIR/trust.p12 (password "changeit").
# Usage: stubs/hosts.sh start|stop DIR      (NO_POLICY=1 leaves the policy stand-in out)
set -eu
cmd=$1; dir=$(mkdir -p "${2:?usage: hosts.sh start|stop DIR}" && cd "$2" && pwd); top=$(cd "$(dirname "$0")/.." && pwd)

if [ "$cmd" = stop ]; then
    for f in "$dir"/*.pid; do [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
    exit 0
fi

cd "$dir"
if [ ! -f trust.p12 ]; then
    keytool -genkeypair -alias policy -keyalg RSA -keysize 2048 -validity 30 -dname CN=127.0.0.1 \
        -ext SAN=IP:127.0.0.1 -keystore policy.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    keytool -exportcert -alias policy -keystore policy.p12 -storepass changeit -file policy.crt >/dev/null 2>&1
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=127.0.0.4 -addext subjectAltName=IP:127.0.0.4 \
        -keyout doh.key -out doh.crt >/dev/null 2>&1
    for c in policy doh; do
        keytool -importcert -noprompt -alias $c -file $c.crt -keystore trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    done
fi
[ -f rules.txt ] || cp "$top/stubs/rules.txt" rules.txt

dnsmasq --no-resolv --no-hosts --bind-interfaces --listen-address=127.0.0.3 --local-ttl=30 --pid-file="$dir/local.pid" \
    --address=/test.example/192.0.2.10 --address=/corp.lan/192.0.2.20 --host-record=nas,192.0.2.21 \
    --address=/bypass.example/192.0.2.30 --txt-record=txt.test.example,hello --ptr-record=5.1.168.192.in-addr.arpa,printer.corp.lan
dnsmasq --no-resolv --no-hosts --bind-interfaces --listen-address=127.0.0.5 --local-ttl=30 --pid-file="$dir/bypass.pid" \
    --address=/bypass.example/192.0.2.99
cat > dnsdist.conf <<CONF
setSecurityPollSuffix('')
setLocal('127.0.0.4:53')
newServer({address='127.0.0.3:53'})
addDOHLocal('127.0.0.4:443', '$dir/doh.crt', '$dir/doh.key', '/dns-query')
CONF
dnsdist --supervised --disable-syslog -C "$dir/dnsdist.conf" >dnsdist.out 2>&1 &
echo $! > dnsdist.pid
if [ -z "${NO_POLICY:-}" ]; then
    java -cp "$top/target/classes:$top/target/lib/*" stub.PolicyServer 127.0.0.1 "$dir/rules.txt" "$dir/policy.p12" changeit >policy.out 2>&1 &
    echo $! > policy.pid
fi
sleep 2
