@dsquery user -samid %1 | dsget user -memberof -expand | dsget group -samid
