# Stand-in for the family server: python3 stubs/server.py PORT NAME:PASSWORD[:AVATAR_URL]...
# Flask's session cookie; signed-in members in memory.
import os, sys
from flask import Flask, jsonify, request, session
app = Flask(__name__)
app.secret_key = os.urandom(16)
users = {a[0]: (a[1], a[2] if len(a) > 2 else '') for a in (s.split(':', 2) for s in sys.argv[2:])}
online = []

@app.post('/login')
def login():
    d = request.get_json(silent=True) or {}
    n = d.get('name')
    if n not in users or users[n][0] != d.get('password'): return jsonify(error='Wrong name or password'), 401
    session['name'] = n
    if n not in online: online.append(n)
    return jsonify(name=n)

@app.get('/members')
def members():
    if session.get('name') not in online: return jsonify(error='Not signed in'), 401
    return jsonify(members=[{'name': n, 'avatarUrl': users[n][1]} for n in online])

@app.post('/logout')
def logout():
    if session.get('name') not in online: return jsonify(error='Not signed in'), 401
    online.remove(session.pop('name'))
    return jsonify(ok=True)

app.run('127.0.0.1', int(sys.argv[1]))
