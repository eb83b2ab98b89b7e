CREATE TABLE user_attributes (
    id TEXT PRIMARY KEY,
    email TEXT,
    first_name TEXT,
    last_name TEXT,
    display_name TEXT,
    notes TEXT,
    phone_number TEXT,
    mobile_number TEXT,
    street_address TEXT,
    city TEXT,
    postal_code TEXT,
    country TEXT,
    job_title TEXT,
    department TEXT,
    company TEXT,
    employee_id TEXT,
    photo TEXT
);

CREATE TABLE group_attributes (
    id TEXT PRIMARY KEY,
    email TEXT,
    name TEXT,
    member_ids TEXT
);

CREATE TABLE domain_attributes (
    id TEXT PRIMARY KEY,
    name TEXT
);
