"""Stand-in for the speed-test server (map screen, issue #7): speedtest.hotspots.example/download.bin is a
download of known size (SIZE bytes) that SpeedTester times; the key test_speed_url in res/raw/fon names it.
"""
SIZE = 1000000


def download(req):
    if req.path == "/download.bin":
        return 200, {"Content-Type": "application/octet-stream"}, bytes(SIZE)
    return 404, {}, "not found"


HOSTS = {"speedtest.hotspots.example": download}
