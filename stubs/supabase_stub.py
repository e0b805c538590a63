# Stand-in for Supabase's REST interface: GET /rest/v1/orders?shop_id=eq.X from a JSON file of order rows.
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        print("Authorization:", self.headers["Authorization"], flush=True)
        shop = parse_qs(urlparse(self.path).query).get("shop_id", [""])[0]
        rows = [r for r in json.load(open(sys.argv[2])) if not shop.startswith("eq.") or r.get("shop_id") == shop[3:]]
        data = json.dumps(rows if self.headers["apikey"] else {"message": "No API key"}).encode()
        self.send_response(200 if self.headers["apikey"] else 401)
        self.end_headers()
        self.wfile.write(data)

HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
