#!/bin/bash
# Stand-in for Amazon Polly, for machines that can't reach it: runs a command with polly.py serving
# over HTTPS on a free port of localhost, and with every JVM the command starts (through
# JAVA_TOOL_OPTIONS) pointed at it, the AWS SDK left as it is:
# - com.amazonaws.regions.RegionUtils.fileOverride names a regions file in the SDK's own XML format
#   whose polly host, for the SDK's default region (Regions.DEFAULT_REGION, us-west-2), is the
#   stand-in;
# - javax.net.ssl.trustStore is the JDK's own trust store plus the stand-in's self-signed
#   certificate.
# Usage: polly.sh COMMAND [ARGS...]
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=$(mktemp -d /tmp/polly.XXXXXX)
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
cp "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts" "$run/truststore"
keytool -importcert -noprompt -alias polly -file "$run/cert.pem" -keystore "$run/truststore" \
    -storepass changeit >/dev/null 2>&1
python3 "$here/polly.py" "$run/cert.pem" "$run/key.pem" "$run/port" &
polly=$!
trap 'kill $polly 2>/dev/null; rm -rf "$run"' EXIT
while [ ! -s "$run/port" ]; do kill -0 $polly; sleep 0.1; done
# The file replaces the SDK's whole list of regions, so it keeps the regions of that list (those
# under amazonaws.com) with S3 (the recognizer's cloud log) at its usual hosts.
port=$(cat "$run/port")
{
    echo "<XmlFile><Regions>"
    for region in us-east-1 us-east-2 us-west-1 us-west-2 us-gov-west-1 us-gov-east-1 ca-central-1 ca-west-1 \
        mx-central-1 sa-east-1 eu-west-1 eu-west-2 eu-west-3 eu-central-1 eu-central-2 eu-north-1 eu-south-1 \
        eu-south-2 il-central-1 me-central-1 me-south-1 af-south-1 ap-east-1 ap-east-2 ap-south-1 ap-south-2 \
        ap-southeast-1 ap-southeast-2 ap-southeast-3 ap-southeast-4 ap-southeast-5 ap-southeast-6 ap-southeast-7 \
        ap-northeast-1 ap-northeast-2 ap-northeast-3; do
        echo "<Region><Name>$region</Name><Domain>amazonaws.com</Domain><Endpoint><ServiceName>s3</ServiceName>"
        echo "<Http>true</Http><Https>true</Https><Hostname>s3.$region.amazonaws.com</Hostname></Endpoint>"
        [ $region != us-west-2 ] || echo "<Endpoint><ServiceName>polly</ServiceName><Http>false</Http>
            <Https>true</Https><Hostname>https://localhost:$port</Hostname></Endpoint>"
        echo "</Region>"
    done
    echo "</Regions></XmlFile>"
} > "$run/regions.xml"
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:+$JAVA_TOOL_OPTIONS }-Dcom.amazonaws.regions.RegionUtils.fileOverride=$run/regions.xml -Djavax.net.ssl.trustStore=$run/truststore -Djavax.net.ssl.trustStorePassword=changeit"
"$@"
