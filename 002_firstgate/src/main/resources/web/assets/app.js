// FirstGate web panel: one script for the login page and the app page.
'use strict';

let csrf = '';
let selectedPlayer = '';

const $ = (selector, root = document) => root.querySelector(selector);
const $$ = (selector, root = document) => Array.from(root.querySelectorAll(selector));

function esc(value) {
    return String(value ?? '').replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' })[c]);
}

function show(text, isError) {
    const line = $('#msg');
    line.textContent = text || '';
    line.className = isError ? 'error' : 'ok';
}

// The login page shows the message left by the app page (logout, token change, expired session).
function toLogin(message) {
    if (message) sessionStorage.setItem('fg-message', message);
    location.replace('/login');
}

// One request. Both servers' envelopes are read alike: the mod wraps message replies in data.
async function call(path, body) {
    const options = body === undefined ? {} : {
        method: 'POST',
        headers: { 'Content-Type': 'application/json', 'X-CSRF-Token': csrf },
        body: JSON.stringify(body)
    };
    const res = await fetch(path, options);
    let json;
    try {
        json = await res.json();
    } catch (e) {
        json = { success: false, error: 'Unexpected answer from the server (HTTP ' + res.status + ').' };
    }
    const data = json.data;
    const inner = data && typeof data === 'object' && !Array.isArray(data) && 'success' in data ? data : json;
    const result = {
        ok: res.ok && json.success !== false && inner.success !== false,
        status: res.status,
        data: data,
        message: inner.message ?? json.message,
        error: inner.error ?? json.error ?? 'Request failed (HTTP ' + res.status + ').',
        tokenChanged: inner.tokenChanged ?? json.tokenChanged
    };
    if (res.status === 401 && path !== '/api/auth/login') toLogin(result.error);
    return result;
}

async function get(path) {
    const result = await call(path);
    if (!result.ok) throw new Error(result.error);
    return result.data;
}

// A POST action: ask first if needed, show the answer, then load the section again (a refused
// action keeps what the user typed).
async function act(path, body = {}, question) {
    if (question && !confirm(question)) return;
    const result = await call(path, body);
    show(result.ok ? result.message : result.error, !result.ok);
    if (result.ok) await load();
}

// Downloads go through fetch so that a refusal is shown here instead of as a raw JSON page.
async function download(link) {
    const res = await fetch(link.getAttribute('href'));
    if (!res.ok) {
        let error = 'Download failed (HTTP ' + res.status + ').';
        try { error = (await res.json()).error || error; } catch (e) { /* keep the plain message */ }
        if (res.status === 401) return toLogin(error);
        return show(error, true);
    }
    const save = document.createElement('a');
    save.href = URL.createObjectURL(await res.blob());
    save.download = link.dataset.download;
    save.click();
    setTimeout(() => URL.revokeObjectURL(save.href), 10000);
}

// ---- formatting ----

function words(key) {
    return key.replace(/([A-Z])/g, ' $1').toLowerCase();
}

function spawnText(spawn) {
    if (!spawn || !spawn.set) return spawn ? spawn.status : '';
    return spawn.status + ': ' + spawn.world + ' ' + [spawn.x, spawn.y, spawn.z].join(', ')
        + ' (yaw ' + spawn.yaw + ', pitch ' + spawn.pitch + ')';
}

function fmt(value) {
    if (value === true) return 'yes';
    if (value === false) return 'no';
    if (Array.isArray(value)) return value.join(', ');
    if (value && typeof value === 'object') {
        if ('status' in value) return spawnText(value);
        return Object.entries(value).map(([k, v]) => k + ' ' + v).join(', ');
    }
    return value ?? '';
}

// A two-column table of the fields of an object, without the skipped keys and without raw times
// that also come as text (firstJoin next to firstJoinText).
function fields(table, object, skip = []) {
    table.innerHTML = Object.entries(object).filter(([key]) => !skip.includes(key) && !(key + 'Text' in object))
        .map(([key, value]) => '<tr><th>' + esc(words(key)) + '</th><td>' + esc(fmt(value)) + '</td></tr>').join('');
}

// Form values by input name: checkboxes as booleans, number inputs as numbers (blank = server default).
function fill(root, object) {
    $$('[name]', root).forEach(input => {
        const value = object[input.name];
        if (input.type === 'checkbox') input.checked = value === true;
        else input.value = Array.isArray(value) ? value.join('\n') : value ?? '';
    });
}

function read(root) {
    const object = {};
    $$('[name]', root).forEach(input => {
        if (input.type === 'checkbox') object[input.name] = input.checked;
        else if (input.type === 'number') object[input.name] = input.value === '' ? null : parseInt(input.value, 10);
        else object[input.name] = input.value;
    });
    return object;
}

function lines(text) {
    return text.split('\n').filter(line => line.trim() !== '');
}

function fillOnline(players) {
    $$('select.online').forEach(select => {
        const old = select.value;
        select.innerHTML = players.length ? '' : '<option value="">(nobody online)</option>';
        players.forEach(player => select.add(new Option(player.name + ' (' + player.world + ')', player.uuid)));
        if (players.some(player => player.uuid === old)) select.value = old;
    });
}

function chosenPlayer(element) {
    const uuid = $('select.online', element.closest('section')).value;
    if (!uuid) show('Choose an online player first.', true);
    return uuid;
}

// ---- sections ----

const loaders = {
    async dashboard() {
        const d = await get('/api/status');
        fields($('#status-fields'), d, ['recentJoins', 'recentAccepts', 'recentAdminActions', 'recentProtectionChanges']);
        $('#recent-joins').innerHTML = d.recentJoins.map(p => '<tr><td>' + esc(p.name) + '</td><td>' + esc(p.firstJoinText) + '</td></tr>').join('') || '<tr><td>(none)</td></tr>';
        $('#recent-accepts').innerHTML = d.recentAccepts.map(p => '<tr><td>' + esc(p.name) + '</td><td>' + esc(p.completedAtText) + '</td></tr>').join('') || '<tr><td>(none)</td></tr>';
        $('#recent-admin').textContent = d.recentAdminActions.join('\n') || '(none)';
        $('#recent-protection').textContent = d.recentProtectionChanges.join('\n') || '(none)';
    },

    async players() {
        const d = await get('/api/players');
        $('#player-rows').innerHTML = d.players.map(p => '<tr class="pick" data-uuid="' + esc(p.uuid) + '">'
            + [p.name, p.uuidShort, fmt(p.online), fmt(p.completed), fmt(p.rulesAccepted), fmt(p.starterKitReceived),
                p.protected ? p.protectionRemaining : 'no', p.firstJoinText, p.lastSeenText].map(v => '<td>' + esc(v) + '</td>').join('')
            + '</tr>').join('');
        $('#player-detail').hidden = !selectedPlayer;
        if (selectedPlayer) {
            const p = await get('/api/players/' + selectedPlayer);
            $('#detail-name').textContent = p.name;
            fields($('#detail-fields'), p, ['protectedUntil']);
        }
    },

    async rules() {
        const d = await get('/api/rules');
        fill($('#rules-form'), d);
        fillOnline(d.onlinePlayers);
    },

    async kit() {
        const d = await get('/api/starter-kit');
        const enabled = $('#kit-form [name=enabled]');
        enabled.checked = d.enabled !== false;
        enabled.disabled = !('enabled' in d);
        $('#kit-rows').innerHTML = '';
        d.items.forEach(addKitRow);
        fillOnline(d.onlinePlayers);
    },

    async spawns() {
        const d = await get('/api/spawns');
        $$('[data-spawn]').forEach(card => {
            $('.spawn-state', card).textContent = spawnText(d[card.dataset.spawn]);
        });
        fillOnline(d.onlinePlayers);
    },

    async protection() {
        const d = await get('/api/protection');
        fill($('#protection-form'), d.settings);
        $('#protected-rows').innerHTML = d.protectedPlayers.map(p => '<tr><td>' + esc(p.name) + '</td><td>' + esc(p.protectionRemaining)
            + '</td><td><button type="button" data-unprotect="' + esc(p.uuid) + '">Unprotect</button></td></tr>').join('')
            || '<tr><td colspan="3">Nobody is protected.</td></tr>';
        fillOnline(d.onlinePlayers);
    },

    async config() {
        const d = await get('/api/config');
        $('#config-raw').value = d.raw;
        $('#config-raw').readOnly = !d.rawAllowed;
        $('#config-save').disabled = !d.rawAllowed;
        $('#config-note').textContent = d.rawAllowed ? '' : 'The raw config editor is disabled in the web settings.';
    },

    async database() {
        fields($('#database-fields'), await get('/api/database'));
    },

    async logs() {
        const d = await get('/api/logs?filter=' + encodeURIComponent($('#logs-filter').value));
        $('#log-lines').textContent = d.lines.join('\n') || '(no entries)';
    },

    async settings() {
        const d = await get('/api/settings');
        fill($('#web-fields'), d.web);
        fill($('#onboarding-fields'), d.onboarding);
        $('#token-warning').hidden = d.web.token !== d.web.defaultToken;
    }
};

function current() {
    const name = location.hash.slice(1);
    return name in loaders ? name : 'dashboard';
}

async function load() {
    const name = current();
    $$('main > section').forEach(section => { section.hidden = section.id !== name; });
    $$('nav a').forEach(link => link.classList.toggle('active', link.getAttribute('href') === '#' + name));
    try {
        await loaders[name]();
    } catch (e) {
        show(e.message, true);
    }
}

function addKitRow(item = {}) {
    const row = document.createElement('tr');
    row.innerHTML = '<td><input name="material" placeholder="STONE_SWORD"></td>'
        + '<td><input name="amount" type="number" min="1" max="64"></td>'
        + '<td><input name="name"></td>'
        + '<td><textarea name="lore" rows="2"></textarea></td>'
        + '<td><input name="enchantments" placeholder="sharpness=1"></td>'
        + '<td><button type="button" class="kit-remove">Remove</button></td>';
    fill(row, {
        material: item.material, amount: item.amount ?? 1, name: item.name, lore: item.lore,
        enchantments: Object.entries(item.enchantments || {}).map(([key, level]) => key + '=' + level).join(', ')
    });
    $('#kit-rows').append(row);
}

function kitItem(row) {
    const input = read(row);
    const item = { material: input.material.trim(), amount: input.amount };
    if (input.name.trim()) item.name = input.name;
    if (lines(input.lore).length) item.lore = lines(input.lore);
    const enchantments = {};
    input.enchantments.split(',').map(part => part.split('=')).filter(pair => pair[0].trim()).forEach(([key, level]) => {
        const number = parseInt(level, 10);
        enchantments[key.trim()] = Number.isNaN(number) ? 1 : number;
    });
    if (Object.keys(enchantments).length) item.enchantments = enchantments;
    return item;
}

async function saveSettings() {
    const result = await call('/api/settings', { web: read($('#web-fields')), onboarding: read($('#onboarding-fields')) });
    if (result.ok && result.tokenChanged) {
        await call('/api/auth/logout', {});
        return toLogin(result.message);
    }
    show(result.ok ? result.message : result.error, !result.ok);
    if (result.ok) await load();
}

async function resetToken() {
    if (!confirm('Reset the login token? Everyone is logged out.')) return;
    const result = await call('/api/web/reset-token', {});
    if (!result.ok) return show(result.error, true);
    toLogin(result.message);
}

async function refreshOnline() {
    // Only the Bukkit server has /api/online-players; elsewhere the section is loaded again.
    const result = await call('/api/online-players');
    if (result.ok && Array.isArray(result.data)) fillOnline(result.data);
    else await load();
}

const forms = {
    'rules-form': form => {
        const body = read(form);
        body.rules = lines(body.rules);
        return act('/api/rules', body);
    },
    'kit-form': () => act('/api/starter-kit', { enabled: $('#kit-form [name=enabled]').checked, items: $$('#kit-rows tr').map(kitItem) }),
    'protection-form': form => act('/api/protection/settings', read(form)),
    'logs-form': () => load(),
    'settings-form': () => saveSettings()
};

function onClick(event) {
    const button = event.target.closest('button, a[data-download], tr[data-uuid]');
    if (!button) return;
    const question = button.dataset.confirm;
    if (button.matches('a[data-download]')) {
        event.preventDefault();
        download(button);
    } else if (button.dataset.uuid) {
        selectedPlayer = button.dataset.uuid;
        load();
    } else if (button.dataset.post) {
        act(button.dataset.post, {}, question);
    } else if (button.dataset.playerAction) {
        const action = button.dataset.playerAction;
        act('/api/players/' + selectedPlayer + '/' + action, action === 'protect' ? { minutes: parseInt($('#detail-minutes').value, 10) } : {}, question);
    } else if (button.dataset.send) {
        const uuid = chosenPlayer(button);
        if (uuid) act('/api/players/' + uuid + '/' + button.dataset.send);
    } else if (button.dataset.spawnAction) {
        const action = button.dataset.spawnAction;
        const path = '/api/spawns/' + button.closest('[data-spawn]').dataset.spawn + '/' + action;
        if (action === 'clear') return act(path, {}, question);
        const uuid = chosenPlayer(button);
        if (uuid) act(path, { player: uuid });
    } else if (button.dataset.unprotect) {
        act('/api/protection/unprotect', { player: button.dataset.unprotect });
    } else if (button.id === 'protect-player') {
        const uuid = chosenPlayer(button);
        if (uuid) act('/api/protection/protect', { player: uuid, minutes: parseInt($('#protect-minutes').value, 10) });
    } else if (button.id === 'config-save') {
        act('/api/config', { raw: $('#config-raw').value });
    } else if (button.id === 'kit-add') {
        addKitRow();
    } else if (button.classList.contains('kit-remove')) {
        button.closest('tr').remove();
    } else if (button.classList.contains('refresh')) {
        refreshOnline();
    } else if (button.id === 'reset-token') {
        resetToken();
    } else if (button.id === 'logout') {
        call('/api/auth/logout', {}).then(() => toLogin('Logged out.'));
    }
}

async function startApp() {
    const me = await (await fetch('/api/auth/me')).json();
    if (!me.authenticated) return location.replace('/login');
    csrf = me.csrfToken;
    document.addEventListener('click', onClick);
    document.addEventListener('submit', event => {
        event.preventDefault();
        forms[event.target.id](event.target);
    });
    window.addEventListener('hashchange', () => { show(''); load(); });
    load();
}

async function startLogin() {
    const message = sessionStorage.getItem('fg-message');
    sessionStorage.removeItem('fg-message');
    show(message, false);
    const me = await (await fetch('/api/auth/me')).json();
    if (me.authenticated) return location.replace('/');
    $('#login-form').addEventListener('submit', async event => {
        event.preventDefault();
        const result = await call('/api/auth/login', { token: event.target.token.value });
        if (!result.ok) return show(result.error, true);
        location.replace('/');
    });
}

if ($('#login-form')) startLogin(); else startApp();
